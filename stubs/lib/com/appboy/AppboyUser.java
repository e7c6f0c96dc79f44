// Stand-in for the Appboy SDK's user, written from this app's callers: it keeps what it is given.
package com.appboy;

public class AppboyUser {

    private String mEmail;
    private String mFirstName;
    private String mLastName;

    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public synchronized void setLastName(String lastName) {
        mLastName = lastName;
    }
}
