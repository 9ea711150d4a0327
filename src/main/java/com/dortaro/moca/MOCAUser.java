package com.dortaro.moca;

import java.util.Date;
import java.util.Set;

/**
 * An instance of the User class represents a user. Users have
 * contact information (i.e. an e-mail address) and properties.
 * User instances can be logged in or out.
 */
public interface MOCAUser extends MOCAPropertyContainer {

    /**
     * The result of saving the user is reported through the callback.
     */
    void save(MOCACallback<MOCAUser> callback);
    /**
     * Current login state.
     *
     * @return true if the user is logged in
     */
    boolean isLoggedIn();

    /**
     * User's identifier.
     */
    String getId();

    /**
     * User's e-mail address.
     */
    String getEmail();

    /**
     * Update or set user's e-mail address.
     */
    void setEmail(String value);

    /**
     * User's birth date if available or null.
     */
    Date getBirthDate();

    /**
     * Updates or sets user's birth date.
     */
    void setBirthDate(Date value);

    /**
     * Returns a set of tags associated with this user.
     */
    Set<MOCATag> getTags();

    /**
     * Logs out the user.
     */
    void logout();
}
