/*
 * Picks a file with the system picker, reads it whole into memory and passes its name and bytes to
 * RechargeViewModel.uploadFile. When uploadFileLiveData emits the uploaded file's map, it opens
 * device selection with that map's fileName and md5 and then closes itself. onActivityResult links
 * the two halves.
 */
package com.hb.cloud_phone.cast_screen.ui

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import com.hb.cloud_phone.R
import com.hb.cloud_phone.app.BaseMVVMActivity
import com.hb.cloud_phone.databinding.ActivityUploadFileBinding
import com.hb.cloud_phone.recharge.ui.DeviceRenewSelectActivity
import com.hb.cloud_phone.recharge.viewmodel.RechargeViewModel

/**
 * Upload a file: pick it, send it to the backend, then choose the devices that get it (device selection with
 * authType 6, fileName, md5 and isApk).
 */
class UploadFileActivity : BaseMVVMActivity<ActivityUploadFileBinding, RechargeViewModel>() {

    companion object {
        private const val REQUEST_PICK_FILE = 1
    }

    override fun getViewBinding(): ActivityUploadFileBinding = ActivityUploadFileBinding.inflate(layoutInflater)

    override fun provideViewModel(mViewModelProvider: ViewModelProvider): RechargeViewModel =
        mViewModelProvider[RechargeViewModel::class.java]

    override fun initView() {
        title = getString(R.string.upload_file_title)
        mBinding.tvPickFile.setOnClickListener {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            // The pick's result comes back in onActivityResult under REQUEST_PICK_FILE.
            startActivityForResult(pick, REQUEST_PICK_FILE)
        }
    }

    override fun initData() {
    }

    override fun observeViewModel() {
        viewModel.uploadFileLiveData.observe(this) { file ->
            val fileName = file["fileName"].toString()
            // isApk ignores case, so "Game.APK" counts as an APK.
            startActivity(
                Intent(this, DeviceRenewSelectActivity::class.java)
                    .putExtra("authType", 6)
                    .putExtra("fileName", fileName)
                    .putExtra("md5", file["md5"].toString())
                    .putExtra("isApk", fileName.endsWith(".apk", true))
            )
            // Finishing means back from device selection does not return to this screen.
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Another request code, a cancelled pick or a missing uri ends here without upload.
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || uri == null) return
        val name = displayName(uri)
        mBinding.tvFileName.text = name
        // The whole file is held in memory; a null stream returns quietly without uploading.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        viewModel.uploadFile(name, bytes)
    }

    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: uri.toString()
}
