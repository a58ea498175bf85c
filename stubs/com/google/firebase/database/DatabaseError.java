// Replacement for Firebase Realtime Database's DatabaseError (the library is not served here): the in-memory
// database never cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
