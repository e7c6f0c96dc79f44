// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.source;

/**
 * Bookkeeping table of the sync's requests; same columns as DataSourceRequestEntity.
 */
public class SyncDataSourceRequestEntity extends DataSourceRequestEntity {
}
