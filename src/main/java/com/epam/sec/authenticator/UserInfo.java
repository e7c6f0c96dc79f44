/*
 * Plain holder for profile fields; getUserInfo fills all but accountId.
 */
package com.epam.sec.authenticator;

public class UserInfo {

    public String accountId;
    public String firstName;
    public String lastName;
    public String position;
    public String photoUrl;
}
