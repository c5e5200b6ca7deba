/*
 * Watches the rule record table and pushes a freshly loaded list of all rules to one registered
 * listener whenever a change notification names a rule type. startLoading registers the observer
 * and stopLoading removes it; between those calls, each matching change triggers a full reload
 * through Rule.getAllRules.
 */
package com.galteria.data.object.assistant.rule;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galteria.util.ALog;

import java.util.List;

public class RuleLoader {

    Context context;
    ContentResolver contentResolver;
    ContentObserver rulesObserver;

    private Loader.OnLoadCompleteListener<List<Rule>> loaderCallback;

    public RuleLoader(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
        // The handler is bound to the main looper, so onChange and the listener callback run on
        // the main thread.
        rulesObserver = new RulesObserver(new Handler(Looper.getMainLooper()));
    }

    public void registerListener(int i, Loader.OnLoadCompleteListener<List<Rule>> loaderCallback) {
        this.loaderCallback = loaderCallback;
    }

    public void unregisterListener(Loader.OnLoadCompleteListener<List<Rule>> loaderCallback) {
        this.loaderCallback = null;
    }

    public void startLoading() {
        ALog.d("RuleLoader: registering the content observer");
        // notifyForDescendants is true, so changes reported on child URIs under the table reach
        // the observer as well.
        contentResolver.registerContentObserver(Rule.tableUri(), true, rulesObserver);
    }

    public void stopLoading() {
        contentResolver.unregisterContentObserver(rulesObserver);
    }


    private class RulesObserver extends ContentObserver {

        public RulesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Notifications with no URI, or whose typeName parameter is missing or not a rule
            // type, are ignored; the listener receives null in place of a loader.
            if(uri != null) {
                ALog.d("RuleLoader: rule loader change called for uri: %s ", uri.toString());
                String typeName = uri.getQueryParameter("typeName");
                if(Rule.isRuleType(typeName)) {
                    ALog.d("RuleLoader: rule loader change and it's a rule");
                    if (loaderCallback != null) {
                        loaderCallback.onLoadComplete(null, Rule.getAllRules(contentResolver));
                    }
                }
            }
        }

    }
}
