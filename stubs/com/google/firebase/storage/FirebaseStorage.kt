// Stand-in for Firebase Storage, which no registry here serves: only what this plug-in calls.
// Uploads land in the local folder named by the system property firebase.storage.dir (by default
// firebase-storage in the temporary folder).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage {
    val reference: StorageReference
        get() = StorageReference(File(System.getProperty(DIR_SETTING)
            ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path))

    companion object {
        const val DIR_SETTING = "firebase.storage.dir"
    }
}

class StorageReference(private val file: File) {
    fun child(path: String) = StorageReference(File(file, path))

    fun putBytes(bytes: ByteArray) = upload { file.writeBytes(bytes) }

    /** A missing file fails the task. */
    fun putFile(uri: Uri) = upload { File(uri.path!!).copyTo(file, overwrite = true) }

    private fun upload(write: () -> Unit): Task<UploadTask.TaskSnapshot> = Tasks.call {
        file.parentFile?.mkdirs()
        write()
        // Here the local file's URI; Firebase gives the resumable session's URI.
        UploadTask.TaskSnapshot(Uri.fromFile(file))
    }
}

class UploadTask private constructor() {
    class TaskSnapshot(val uploadSessionUri: Uri)
}
