/*
 * Holds one app-wide constant flag, named for admin setup, set to true.
 */
package app.constants;

public final class Constants {

    public final static Boolean ADMIN_SETUP_ENABLED = true;
}
