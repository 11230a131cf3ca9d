package com.calmevex.react;

import android.support.v4.media.session.MediaSessionCompat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The music-control package with the module's notification replaced by the fork, which puts the
 * module's media session token on every notification it shows.
 */
public class ForkedMusicControlPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        final MusicControlModule module = new MusicControlModule(reactContext);
        // The fork wraps the module's own notification and replaces it. The token is fetched
        // through the getter at each build, so it follows whatever session the module holds then.
        module.notification = new ForkedMusicControlNotification(module, reactContext, module.notification, new TokenGetter() {
            @Override
            public MediaSessionCompat.Token getToken() {
                return module.session.getSessionToken();
            }
        });
        // This package registers exactly one module, the one whose notification was swapped above.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(module);
        return modules;
    }
}
