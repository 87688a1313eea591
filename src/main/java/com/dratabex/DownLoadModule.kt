/*
 * Lets JavaScript download an APK update and open the system installer for it, or read the device
 * ID, with each step gated by a runtime permission prompt. Each React method saves its input in a
 * field (readableMap or callBack) before asking for a permission. The module is registered as the
 * listener, so onRequestPermissionsResult reads that field back once the user answers. A storage
 * grant re-enters showDownloadDialog, which downloads into internal storage, runs chmod on the
 * file and hands it to installApk. The two request codes tell which flow a result belongs to.
 */
package com.dratabex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.telephony.TelephonyManager
import android.widget.Toast

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.io.File

import okhttp3.Call

class DownLoadModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext),PermissionListener{
    var readableMap: ReadableMap?=null
    /**
     * Request code for the storage prompt, taken from a string hash so it is the same on every
     * run; it must differ from READ_PHONE_CODE for the dispatch below.
     */
    var PERMISSIONCODE="DownLoadModule".hashCode()
    var READ_PHONE_CODE = 0x112 //读取手机状态权限

    /**
     * JavaScript finds this module under "DownTools", not under the class name.
     */
    override fun getName(): String {
        return "DownTools"
    }

    /**
     * A null grantResults does nothing, while an empty array counts as granted because the loop
     * finds no denial; true is returned in every case.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        if (requestCode==PERMISSIONCODE) {
            if (null!=grantResults){
                grantResults.forEach {
                    if(it==PackageManager.PERMISSION_DENIED){
                        Toast.makeText(currentActivity, "请求权限失败！请到设置-应用管理/权限管理下设置权限", Toast.LENGTH_LONG).show()
                        return true
                    }
                }
                /**
                 * 权限申请成功
                 */
                showDownloadDialog(readableMap)
            }
        }else if (requestCode==READ_PHONE_CODE){
            var resultMap = Arguments.createMap()
            if (null!=grantResults){
                grantResults.forEach {
                    if(it==PackageManager.PERMISSION_DENIED){
                        Toast.makeText(currentActivity, "请求权限失败！请到设置-应用管理/权限管理下设置权限", Toast.LENGTH_LONG).show()
                        // On a denial JavaScript still gets an answer, with an empty imei.
                        resultMap.putString("imei", "")
                        callBack?.invoke(resultMap)
                        return true
                    }
                }
                var mTelephonyManager: TelephonyManager? = reactApplicationContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                resultMap.putString("imei", mTelephonyManager?.deviceId)
                callBack?.invoke(resultMap)
            }
        }
        return true
    }




    override fun initialize() {
        super.initialize()
    }

    /**
     * Set by getIMEI and invoked from the permission result; a later getIMEI call replaces it, so
     * only the latest caller is answered.
     */
    var callBack: Callback?=null
    var httpCall: Call?=null

    @ReactMethod
    fun getIMEI(callBack: Callback?){
        // The current activity must implement PermissionAwareActivity, and the answer arrives
        // later in onRequestPermissionsResult.
        this.callBack = callBack
        (currentActivity as PermissionAwareActivity).requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), READ_PHONE_CODE, this)
    }

    @ReactMethod
    private fun showDownloadDialog(readableMap: ReadableMap?){
        val activity = currentActivity

        if (null==readableMap||null==activity){
            return
        }
        // Kept so the permission handler can call this method again with the same map after a
        // grant.
        this.readableMap = readableMap
        var permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (ActivityCompat.checkSelfPermission(reactApplicationContext,permissions[0])!= PackageManager.PERMISSION_GRANTED) {
            (activity as PermissionAwareActivity).requestPermissions(permissions, PERMISSIONCODE, this);
            return
        }
        val filesDir = reactApplicationContext.filesDir
        // Every download targets the same fixed file name in the app's files directory.
        var downloadFile=File(filesDir,"brandChainDiary.apk")
        changeMode(downloadFile)
        // The URL comes from the map key "androidupgradeurl"; on success the file is passed to
        // chmod again and then to the installer, and on failure the message is shown as a toast.
        httpCall =HttpCall.downLoad(readableMap.getString("androidupgradeurl"), object :
                FileDownLoadHandler(downloadFile) {
            override fun onSuccess(file: File) {
                changeMode(file)
                installApk(activity, file)
            }

            override fun onFailure(msg: String, errorCode: Int) {
                Toast.makeText(reactApplicationContext, msg, Toast.LENGTH_LONG).show()
            }

        })
    }




    private fun installApk(currentActivity: Activity?, apkFile: File) {
        if (null==currentActivity){
            return
        }
        val install = Intent(Intent.ACTION_VIEW)
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        // From Android 7.0 a content URI from FileProvider, with authority "<package>.provider",
        // is used, and read access is granted to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            uri = FileProvider.getUriForFile(currentActivity, currentActivity.applicationContext.packageName + ".provider", apkFile)
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(apkFile)
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive")
        currentActivity.startActivity(install)
    }


    /**
     * Runs chmod 755 on the path in a child process and returns true only if it exits with 0; an
     * exception is printed and gives false.
     */
    fun changeMode(file: File):Boolean{
        try {
            var process = Runtime.getRuntime().exec("chmod 755 $file")
            if (process.waitFor()==0) {
               return true
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }



}
