/*
 * Starts the mobile ads settings manager when the Application is created, then installs a request
 * configuration listing one test device id. Initialization is guarded by two flags on a shared
 * MobileAdsSettingManager singleton, read and set under its lock, while client setup and dispatch
 * run under managerLock. Depending on two pairs of flags, the final initialization runs on a
 * background executor, a secondary executor or the calling thread.
 */
package com.solrito.rewards;

import com.google.android.gms.ads.RequestConfiguration;

import android.app.Application;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzbcm;
import com.google.android.gms.internal.ads.zzbcv;
import com.google.android.gms.internal.ads.zzbep;
import com.google.android.gms.internal.ads.zzbph;

import com.google.android.gms.ads.internal.client.AdsSettings;
import com.google.android.gms.ads.internal.client.InitTask;
import com.google.android.gms.ads.internal.client.MobileAdsSettingManager;
import com.google.android.gms.ads.internal.client.SettingsCallback;

import com.google.android.gms.ads.internal.util.AdExecutors;
import com.google.android.gms.ads.internal.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAdsSettingManager manager = MobileAdsSettingManager.getInstance();
        initialization:
        {
            synchronized (manager.lock) {
                // Skip when initialization is already running or done
                if (manager.initializing) {
                    break initialization;
                }
                if (manager.initialized) {
                    break initialization;
                }
                // Setting initializing inside the same lock means a concurrent or later call finds
                // it set and breaks out instead of repeating the setup below.
                manager.initializing = true;
            }
            synchronized (manager.managerLock) {
                try {
                    manager.loadClient(this);
                    manager.client.zzs(new SettingsCallback(manager));
                    manager.client.zzo(new zzbph());
                } catch (RemoteException e) {
                    AdLog.logException("MobileAdsSettingManager initialization failed", e);
                }
                zzbcv.zza(this);
                threadSelection:
                {
                    // The background path needs both zzbep.zza and the zzkN flag true; if
                    // zzbep.zza holds but zzkN does not, control falls through to the zzbep.zzb
                    // check.
                    if ((Boolean) zzbep.zza.zze()) {
                        zzbcm initFlag = zzbcv.zzkN;
                        if ((Boolean) AdsSettings.instance.flags.zza(initFlag)) {
                            AdLog.log("Initializing on bg thread");
                            AdExecutors.backgroundExecutor.execute(new InitTask(manager, this, 0));
                            break threadSelection;
                        }
                    }
                    // With zzbep.zzb and zzkN true, InitTask mode 1 runs on the secondary
                    // executor; otherwise completeInitialization runs synchronously here.
                    if ((Boolean) zzbep.zzb.zze()) {
                        zzbcm initFlag = zzbcv.zzkN;
                        if ((Boolean) AdsSettings.instance.flags.zza(initFlag)) {
                            AdExecutors.secondaryExecutor.execute(new InitTask(manager, this, 1));
                        } else {
                            AdLog.log("Initializing on calling thread");
                            manager.completeInitialization(this);
                        }
                    } else {
                        AdLog.log("Initializing on calling thread");
                        manager.completeInitialization(this);
                    }
                }
            }
        }
        // This runs even when initialization was skipped, since the labeled break exits only that
        // block, so each onCreate reassigns the test device configuration.
        ArrayList<String> testDeviceIds = new ArrayList<>();
        List<String> deviceIds = Collections.singletonList("F4EDEDCD698A6919330C2D55D5A692D7");
        testDeviceIds.clear();
        if (deviceIds != null) {
            testDeviceIds.addAll(deviceIds);
        }
        RequestConfiguration configuration = new RequestConfiguration(testDeviceIds);
        MobileAdsSettingManager settingManager = MobileAdsSettingManager.getInstance();
        synchronized (settingManager.managerLock) {
            settingManager.requestConfiguration = configuration;
        }
    }
}
