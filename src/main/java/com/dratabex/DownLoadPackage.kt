/*
 * Registers DownLoadModule with React Native so that JavaScript can call it; the package adds no
 * native views.
 */
package com.dratabex

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class DownLoadPackage() : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule> {
        return arrayListOf(DownLoadModule(reactContext))
    }

    /**
     * Empty because this package contributes no UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return arrayListOf()

    }

}
