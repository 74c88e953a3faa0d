package com.obterex.sdk.img_loader.transgorm;

import android.graphics.Bitmap;

import com.obterex.sdk.img_loader.Request;
import com.obterex.sdk.img_loader.interfaces.ITransformBitmap;

/**
 * <p>
 * 对图片进行处理,比如,圆角,裁切,镜像等,
 * 不要在这里做对View的操作,请传入正确的图片!
 * </p>
 */
@SuppressWarnings("unused,Unused")
public abstract class TransformBitmap implements ITransformBitmap {

    @Override
    public String getKey(Request request) {
        // Every subclass shares this fixed key. Subclasses whose output depends on parameters must
        // override it, or their results collide in the memory cache.
        return "transform2bitmap";
    }

    /**
     *
     * @param request 图片加载请求
     * @param map source map
     * @return 返回处理后的图片
     */
    @Override
    public abstract Bitmap transform(Request request, Bitmap map);
}
