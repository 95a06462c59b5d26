package com.torronex.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.torronex.app.R

@Composable
private fun RowScope.CustomerHomeUploadLabel(uploadingPhoto: MutableState<Boolean>) {
    // Reading the state value here makes the label recompose whenever the upload flag changes.
    Text(
        if (uploadingPhoto.value) {
            stringResource(R.string.uploading_photo)
        } else {
            stringResource(R.string.add_cleaning_photo)
        },
    )
}
