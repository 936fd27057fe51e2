/*
 * Extends the Firebase messaging service without overriding any of its behaviour.
 */
package com.bralevo.service

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService(){


}
