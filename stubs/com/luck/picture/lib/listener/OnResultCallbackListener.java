// Stand-in for PictureSelector's result listener (com.luck.picture.lib, an AAR not on Maven
// Central), in the v2 form the code implements: onResult gets a List.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {

    void onResult(List<T> result);

    void onCancel();
}
