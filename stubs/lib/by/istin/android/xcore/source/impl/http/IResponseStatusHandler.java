// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source.impl.http;

/**
 * Only a constructor parameter type of HttpAndroidDataSource; the app uses no member.
 */
public interface IResponseStatusHandler {
}
