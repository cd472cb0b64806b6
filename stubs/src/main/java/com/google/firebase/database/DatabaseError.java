// Stand-in for Firebase Realtime Database's DatabaseError: a failed read or write. The in-memory
// database itself never fails, so only code that builds one hands it to onCancelled or onComplete.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;
    private final String details;

    public DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
