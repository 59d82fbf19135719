/*
 * One shared instance in a non-final field, plus an empty listener interface.
 */
package modules;

public final class AppServices {

    public static AppServices instance = new AppServices();

    public interface ServiceListener {
    }
}
