/*
 * Gates photo capture and audio recording behind runtime permissions, then launches the camera
 * with an output file exposed through a content provider. Subclasses call withStoragePermission or
 * withRecordAndStoragePermission. Each one gathers denied permissions and then either runs the
 * action at once or starts a request, sometimes after a confirmation dialog. The answer arrives in
 * onRequestPermissionsResult, which sends the storage code to takePhoto and the combined code to
 * onPermissionsGranted.
 */
package com.syrotia.android.mynotetaker.attachments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.syrotia.android.mynotetaker.export.NoteManager
import java.io.File
import java.io.IOException

/**
 * Base Fragment which is intended to be used as super class for other fragments
 * that require taking photos/audio recordings.
 */
open class BaseFragment : Fragment() {
    /**
     * The request codes tell onRequestPermissionsResult which flow a result belongs to:
     * storageRequestCode leads to takePhoto and permissionsRequestCode leads to
     * onPermissionsGranted.
     */
    private val storageRequestCode = 100
    private val permissionsRequestCode = 101
    /**
     * Runs only after a permissionsRequestCode result grants both audio and storage. The action
     * passed to withRecordAndStoragePermission is not stored, so any work needed after the grant
     * must go in an override of this method.
     */
    open fun onPermissionsGranted() {
                // nothing to do by default
    }

    /**
     * Cancel has no listener, so dismissing the dialog sends no request and no result callback
     * arrives.
     */
    private fun showMessageDialog(message: String, listener: DialogInterface.OnClickListener) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity )
        builder.setMessage(message)
            .setPositiveButton("OK", listener)
            .setNegativeButton("Cancel", null)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Returns true when a request was started or put behind the dialog, which tells the caller to
     * skip its action. Returns false only when nothing needs asking, so the caller runs the action
     * now.
     */
    private fun requestMissingPermissions(
        requiredPermissions: ArrayList<String>,
        missingPermissionTypes: ArrayList<String>, requestCode: Int
    ): Boolean {
        if (requiredPermissions.size == 0) return false
        if (missingPermissionTypes.size > 0) {
            // Builds a comma list. For example, ["Recording Audio", "Write Storage"] gives "You
            // need to grant access to Recording Audio, Write Storage".
            var msg = "You need to grant access to " + missingPermissionTypes[0]
            for (i in 1 until missingPermissionTypes.size) msg += ", " + missingPermissionTypes[i]
            showMessageDialog(msg, DialogInterface.OnClickListener{ _, _ ->
                requestPermissions (
                    requiredPermissions.toTypedArray(),
                    requestCode
                )
            })
        } else requestPermissions(requiredPermissions.toTypedArray(), requestCode)
        return true
    }

    /**
     * Adds the permission when the activity reports it as not granted. It returns false only in
     * that case, and only when shouldShowRequestPermissionRationale is also false. Before API 23,
     * or with no activity, nothing is added and it returns true.
     */
    private fun addPermissionIfDenied(permissions: MutableList<String>, permission: String):
            Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity != null) {
                if (activity!!.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission)
                    if (!shouldShowRequestPermissionRationale(permission))
                        return false
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == storageRequestCode) {
            // Seeding the map with GRANTED makes any permission absent from the result arrays
            // count as granted, so only entries that actually come back can fail the check.
            val perms: MutableMap<String, Int> = HashMap<String, Int>()
            perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED


            // Assumes grantResults lines up index by index with permissions.
            for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
            val storageResult: Int? = perms[Manifest.permission.WRITE_EXTERNAL_STORAGE]
            if (storageResult != null && storageResult == PackageManager.PERMISSION_GRANTED) {
                // After a storage grant the photo is taken directly, whatever action was passed to
                // withStoragePermission.
                takePhoto()
                return
            }
        } else if (requestCode == permissionsRequestCode) {
            val perms: MutableMap<String, Int> = HashMap<String, Int>()
            perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED


            perms[Manifest.permission.RECORD_AUDIO] = PackageManager.PERMISSION_GRANTED

            for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
            val storageResult: Int? = perms[Manifest.permission.WRITE_EXTERNAL_STORAGE]
            if (storageResult != null && storageResult == PackageManager.PERMISSION_GRANTED
                && perms[Manifest.permission.RECORD_AUDIO] == PackageManager.PERMISSION_GRANTED) {
                onPermissionsGranted()
                return
            }
        } else {
            // Unknown request codes go to the superclass and skip the denial toast below.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // Reached only when a known request code came back with a required permission not granted.
        Toast.makeText(
            activity,
            "You need to allow access to all permissions for this feature",
            Toast.LENGTH_SHORT
        ).show()
    }


    protected fun withStoragePermission(action: () -> Unit) {
                val requiredPermissions: ArrayList<String> = ArrayList<String>()
        val missingPermissionTypes: ArrayList<String> = ArrayList<String>()
        // If the permission is already granted, the list stays empty, requestMissingPermissions
        // returns false and the action runs immediately.
        if (!addPermissionIfDenied(requiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            missingPermissionTypes.add("Write Storage")
        if (requestMissingPermissions(requiredPermissions, missingPermissionTypes, storageRequestCode))
            return
        action()
    }

    /**
     * Stays null until generatePhotoFileName runs. takePhoto sets it before building the output
     * file, so subclasses can read it once the capture returns.
     */
    protected var photoFileName: String? = null

    protected fun takePhoto() {
        Log.d(logTag, "Preparing to take a photo")

        val photoCaptureIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // folder stuff
        val imagesFolder: File = File(NoteManager.photosDir)
        Log.v(logTag, "Saving photo to the folder : " + imagesFolder.path)
        // The .nomedia marker is written only when this code creates the folder; a folder that
        // already exists is left unchanged.
        if (!imagesFolder.isDirectory) {
                        Log.v(logTag, "Folder didn't exist so creating it.")
            val created: Boolean = imagesFolder.mkdirs()
            Log.v(logTag, "Folder created : $created")

            val noMediaFile: File  = File(imagesFolder, ".nomedia")
            try {
                noMediaFile.createNewFile()
            } catch (ex: IOException) {
                                ex.printStackTrace()
                Toast.makeText(
                    activity,
                    "Sorry, this app had issues making this folder invisible to the photo gallery." +
                            "  Please let the developers know and they will fix this issue!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        generatePhotoFileName()
        val imageFile: File = File(imagesFolder, photoFileName)
        // The file itself is not created here; the camera app writes to it through a URI whose
        // authority is the package name plus ".provider". The !! calls throw if the fragment has
        // no activity.
        Log.v(logTag, "Photo will be : " + imageFile.absolutePath)

        //set the output file
        photoCaptureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                activity!!,
                activity!!.applicationContext.packageName + ".provider", imageFile
            )
        )
        Log.v(logTag, "Calling system service to take a photo")
        //open the photo activity
        startActivityForResult(photoCaptureIntent, photoRequestCode)
    }

    protected fun generatePhotoFileName() {
        // The millisecond clock keeps names distinct across calls made in different milliseconds;
        // for example, a clock value of 12345 gives "photo12345.png".
        photoFileName = "photo" + System.currentTimeMillis() + ".png"
    }

    protected fun withRecordAndStoragePermission(action: () -> Unit) {
        val requiredPermissions: ArrayList<String> = ArrayList<String>()
        val missingPermissionTypes: ArrayList<String> = ArrayList<String>()
        // Audio is checked before storage, so the dialog lists "Recording Audio" first.
        if (!addPermissionIfDenied(requiredPermissions, Manifest.permission.RECORD_AUDIO))
            missingPermissionTypes.add("Recording Audio")
        if (!addPermissionIfDenied(requiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            missingPermissionTypes.add("Write Storage")
        if (requestMissingPermissions(requiredPermissions, missingPermissionTypes, permissionsRequestCode))
            return
        action()
    }

    private val logTag = "EditNoteBase"

    companion object {
                /**
                 * Request code for the capture intent; the camera result comes back in
                 * onActivityResult under this value.
                 */
                val photoRequestCode = 101

        /**
         * Another request code.
         */
        val secondaryRequestCode = 102
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
