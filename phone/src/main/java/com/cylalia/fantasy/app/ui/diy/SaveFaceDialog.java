/*
 * Dialog that collects a watch-face name and author. It passes both to a Callback when Save is
 * pressed and both fields are non-empty; Cancel simply closes it.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cylalia.fantasy.R;

public class SaveFaceDialog extends Dialog implements View.OnClickListener {
    private Callback mCallback;
    private EditText mNameEt, mAuthorEt;


    public SaveFaceDialog(@NonNull Context context, Callback callback) {
        super(context);
        mCallback = callback;
        init();
    }

    private void init() {
        // The layout is inflated with no parent. The dialog's findViewById then works because
        // setContentView has already run.
        View content = getLayoutInflater().inflate(R.layout.dialog_save_face, null);
        setContentView(content);
        mNameEt = content.findViewById(R.id.name);
        mAuthorEt = content.findViewById(R.id.author);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }


    private void saveWatchFace() {
        // Each empty field shows its own toast, asking for the face name or the author. The dialog
        // stays open so the user can correct it.
        if (TextUtils.isEmpty(mNameEt.getText())) {
            Toast.makeText(getContext(), "请输入表盘名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mAuthorEt.getText())) {
            Toast.makeText(getContext(), "请输入作者", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = mNameEt.getText().toString();
        String author = mAuthorEt.getText().toString();
        // A null callback is allowed, and the dialog still closes after a valid save.
        if (mCallback != null) {
            mCallback.onWatchfaceSaved(name, author);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.save:
                saveWatchFace();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    public interface Callback {
        void onWatchfaceSaved(String name, String author);
    }
}
