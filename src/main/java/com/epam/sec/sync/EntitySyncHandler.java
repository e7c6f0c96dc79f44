/*
 * Contract for one entity's step in a sync run. Given the standard sync adapter arguments plus a
 * context, an implementation sends its entity's pending local changes and returns a list of
 * ContentProviderOperations, or null when its query fails.
 */
package com.epam.sec.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.ArrayList;

public interface EntitySyncHandler {

    ArrayList<ContentProviderOperation> onPerformSync(Account account,
                                                      Bundle extras,
                                                      String authority,
                                                      ContentProviderClient provider,
                                                      SyncResult syncResult,
                                                      Context ctx);

}
