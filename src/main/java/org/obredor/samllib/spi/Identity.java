/*
 * Supplies a user's name and email address for the assertion's attributes.
 */
package org.obredor.samllib.spi;

/**
 * A user that the identity provider vouches for.
 */
public interface Identity {

    String getName();

    String getEmailAddress();
}
