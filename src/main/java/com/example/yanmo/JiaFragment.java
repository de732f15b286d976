/*
 * A tab holding an upload button. A click first checks that a user is signed in through
 * ActivityCollector's getUser_2. If so, a popup at the top of the window explains why album and
 * file access is needed; its close button dismisses the popup and opens UploadActivity. Otherwise
 * a toast asks the user to sign in.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.yanmo.utils.ActivityCollector;

public class JiaFragment extends Fragment implements View.OnClickListener{

    private Button button;
    /**
     * Holds the most recent popup so that closePopup can dismiss it; each showTopPopup call
     * replaces it.
     */
    private PopupWindow popupWindow;
    public JiaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_jia, container, false);

        button = view.findViewById(R.id.jia_up);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        boolean clickedUpload = (v.getId() == R.id.jia_up);
        boolean loggedIn = (ActivityCollector.getInstance().getUser_2() != null);
        // Both flags are computed beforehand, so the non-short-circuit & only combines them.
        // jia_up is the only view this fragment registers, so for its clicks the else branch means
        // no user is signed in.
        if(clickedUpload & loggedIn){
            showTopPopup("便于您使用该功能上传您的照片/图片/视频及用于更换头像等场景中读取与写入相册和文件功能,关闭后将进入授权界面。");
        }
        else {
            Toast.makeText(getActivity(), "未登录，登录后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    private void showTopPopup(String message) {
            // 新建弹窗视图
            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_top_toast, null);
            TextView tvMessage = popupView.findViewById(R.id.message);
            tvMessage.setText(message);
            // 创建 PopupWindow 对象
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With these settings a touch outside closes the popup without opening UploadActivity.
            // Only the close button leads on to the upload screen.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);

            // 显示弹窗
            popupWindow.showAtLocation(popupView, Gravity.TOP, 0, 0);

            // 设置关闭按钮的点击事件
            Button btnClose = popupView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                          @Override
            public void onClick(View v) {
                // The popup is dismissed before UploadActivity starts, so it does not stay over
                // the fragment.
                closePopup();
                              Intent intent = new Intent(getContext(), UploadActivity.class);
                              startActivity(intent);
                }
            });
    }
    private void closePopup() {
            // The null check covers a call made before any popup exists, and isShowing skips a
            // popup that is already closed.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
        }
    }
}
