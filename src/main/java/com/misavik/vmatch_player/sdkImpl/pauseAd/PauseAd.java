/*
 * Requests a pause-screen image ad from the server, downloads its picture and lays it over a host
 * view, reporting each step through a PauseCallBack. request() posts common device and app
 * parameters to the pause-ad endpoint; a -100 response is decrypted, parsed into a PauseBean and
 * reported as state 1. downloadAndShow() then saves the material image under the app files
 * directory, decodes it, scales it by a whole-number factor, positions it and adds a full-size
 * overlay to the container, reporting state 3, while close() takes that overlay off and reports
 * state 4. setContainer() must come before the download finishes and request() before close(),
 * since both use the container and callback fields.
 */
package com.misavik.vmatch_player.sdkImpl.pauseAd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.misavik.vmatch_player.sdk.callback.PauseCallBack;
import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParamsMap;
import com.misavik.vmatch_player.sdkImpl.bean.PauseBean;
import com.misavik.vmatch_player.sdkImpl.config.ApiUrls;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.CryptoUtils;
import com.misavik.vmatch_player.sdkImpl.log.DeviceInfo;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;
import com.misavik.vmatch_player.sdkImpl.statistics.AppConfig;

import java.io.File;
import java.util.Map;

public class PauseAd {

    private Context context;
    private RelativeLayout adLayout ;   //  ad效果 layout
    private PauseCallBack callback = null;
    /**
     * Shared by every instance and set to the last reported code: 1 after the request, 3 when
     * shown, 4 when closed, 6 for an undecodable image; failure codes passed straight to onFailure
     * leave it unchanged.
     */
    public static int state;   //  广告播放状态
    /**
     * Base name of the saved image; downloadAndShow() appends the url's extension, so each
     * download replaces the previous file of that type.
     */
    private String fileName = "adFile";
    private String dirPath = "";
    private File file = null ;  //  图片文件
    private boolean downloaded = false ;
    private PauseBean pauseBean ;
    /**
     * Parent of the overlay; read when the image is shown and when it is closed, so it must be set
     * before either.
     */
    private ViewGroup container ;    //   主布局
    private ViewGroup secondaryContainer ;   //   次级布局
    public PauseAd(Context context){
        this.context= context ;
        // Ends with a slash so fileName can be appended directly; the folder itself is created on
        // the first download.
        dirPath = this.context.getFilesDir().toString()+ "/VMatchSdk/PauseAd/";
    }

    //  设置主布局
    public PauseAd setContainer(@NonNull View container){
        try{
            if(container instanceof ViewGroup){
                this.container = (ViewGroup) container ;
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return this;
    }

    //  设置次级布局
    @NonNull   public PauseAd setSecondaryContainer(@NonNull View container){
        try{
            if(container instanceof ViewGroup){
                this.secondaryContainer = (ViewGroup) container ;
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return this;
    }

    //  关闭
    public  PauseAd close(){
        removeAd();
        return this;
    }

    //  请求暂停广告
    public void request(@NonNull final PauseCallBack callback){
        try{
            this.callback = callback ;  //  回调监听
            Map<String,String> jsonMap = AppConfig.commonParams(context);
            Map<String,String> params = AppConfig.buildRequestParams(context,jsonMap);
            LogUtils.logTagged("BX暂停广告参数",params.toString());
            RequestParamsMap requestParamsMap = new RequestParamsMap();
            requestParamsMap.setRequestParams(params);
            // The answer comes back through onResponse; an exception while building the request is
            // only logged and the callback never fires.
            OKUtils.getInstance().sendStatisticDataInThread(ApiUrls.PAUSE_AD_URL, requestParamsMap, new OKUtils.HttpCallback() {
                @Override
                public void onResponse(HttpResult httpResult) {
                    try{
                        switch (httpResult.getCode()){
                            // Only -100 is handled as carrying a payload; every other code reaches
                            // onFailure with that code.
                            case -100:
                                //   httpResult.getData() 中是加密内容，必须解密后才可以
                                String decryData = CryptoUtils.decryptWithConfigKey(httpResult.getData().toString(),context);
                                LogUtils.logTagged("BX统计URL调用上报返回值",decryData);
                                // When the global decryption flag is false the text is read as a
                                // status and message pair and passed to onFailure, without parsing
                                // a bean.
                                if(!CryptoUtils.decrypted){//  数据未解密
                                    CommonUtils.MsgResult msgResult = new CommonUtils.MsgResult(decryData);
                                    LogUtils.logTagged("暂停广告",msgResult.getStatus()+msgResult.getMsg());
                                    PauseAd.this.callback.onFailure(msgResult.getStatus(),msgResult.getMsg());
                                    break;
                                }
                                LogUtils.logTagged("BX暂停广告返回值",decryData);
                                // A null bean means onFailure and no download.
                                pauseBean = parseBean(decryData);   //  解析
                                if(CommonUtils.isNull(pauseBean)){
                                    PauseAd.this.callback.onFailure(-1,"暂停广告数据解析失败");
                                }else{
                                    // state is set to 1 before the call so the callback sees it;
                                    // the image download starts only after onSuccess returns.
                                    PauseAd.this.callback.onSuccess(state = 1,"请求暂停广告成功"); //  返回数据成功，广告码为1
                                    downloadAndShow();  //  显示暂停广告
                                }
                                break ;
                            default:    //  请求失败：HTTP 码或 -1
                                PauseAd.this.callback.onFailure(httpResult.getCode(),"请求暂停广告失败");
                                break ;
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                        PauseAd.this.callback.onFailure(-1,throwable.toString());
                    }
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }



    /**
     * Malformed JSON is caught and gives null, which request() reports as a parse failure.
     */
    private PauseBean parseBean(String result){//   解析bean
        PauseBean bean = null;
        try{
            Gson   gson   = new Gson() ;
            bean = gson.fromJson(result,PauseBean.class) ;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return  bean ;
    }


    private void downloadAndShow(){ //     显示广告的方法
        // This is read outside the try, so a missing data/pause/materiel link throws to the catch
        // in request's response handler, which calls onFailure.
        final PauseBean.DataBean.Pause.MaterielBean materielBean = pauseBean.getData().getPause().getMateriel();
        try{
            //  下载广告图片到文件系统目录
            File dirFile = new File(dirPath);
            // mkdirs creates the whole VMatchSdk/PauseAd chain in one call.
            if( !dirFile.exists()){//   判断下载的文件夹是否存在
                dirFile.mkdirs() ;//   不存在就创建
            }
            String url = materielBean.getUrl(); //   获取下载链接
            // The extension is taken from the last path segment, without any query. For example,
            // "…/ad.png?v=2" gives dirPath+"adFile.png". A segment with no dot is appended whole.
            String name = Uri.parse(url).getLastPathSegment();
            file = new File(dirPath+fileName+name.substring(Math.max(0, name.lastIndexOf(".")))) ; //  命名文件

            // Clears any earlier image at this path so the decode reads only the new download; a
            // missing file is fine here.
            file.delete() ; //  删除之前下载的文件
            OKUtils.getInstance().downloadFileFromUrl(url, file, new OKUtils.HttpCallback() {//  下载文件回调
                @Override
                public void onResponse(HttpResult httpResult) {
                    try{
                        switch (httpResult.getCode()){
                            // Only 200 leads to display. Other codes go to onFailure.
                            case 200:
                                downloaded = true   ;
                                try{
                                    // decodeFile gives null for a missing or unreadable image,
                                    // which is reported as state 6.
                                    Bitmap  bitmap = BitmapFactory.decodeFile(file.getAbsolutePath()) ; //   生成bitmap
                                    if(CommonUtils.isNull(bitmap)) {
                                        // Nothing is shown after this failure callback.
                                        callback.onFailure(state = 6,"图片为空");
                                        break ;
                                    }
                                    //   创建整体布局类
                                    adLayout = new RelativeLayout(context) ;
                                    //   广告层布局类
                                    RelativeLayout adImgLayout = new RelativeLayout(context) ;

                                    // The context must be an Activity. Otherwise the cast throws,
                                    // and onFailure gets -1.
                                    DeviceInfo.ScreenSize screenSize = new DeviceInfo.ScreenSize((Activity) context);//  获取屏幕大小
                                    // Whole-number ratios of screen to image size: a 1920 x 1080
                                    // screen and a 400 x 300 image give 4 and 3; an image larger
                                    // than the screen on either side gives 0 and keeps expandBy at
                                    // 1.
                                    int multWidth = screenSize.width/bitmap.getWidth();//   宽度倍数
                                    int multHeight = screenSize.height/bitmap.getHeight();//   高度倍数
                                    int expandBy = 1 ;
                                    // Both ratios must be at least 2. The loop then settles on the
                                    // smaller ratio when it is at most 10: for 4 and 3, mult is 1,
                                    // and at i = 3 both 4 - 1 and 3 equal 3, so expandBy is 3; a
                                    // smaller ratio above 10 matches nothing and leaves 1.
                                    if(multWidth>1&&multHeight>1){ //    如果宽高中的最小倍数大于1.则计算拉伸倍数
                                        int mult = Math.abs(multWidth - multHeight);   //   计算宽高相减的绝对值
                                        for(int i=10;i>0;i--){//   拉伸因子1-10
                                            if (multWidth>multHeight){  //   如果宽大于高
                                                if((multWidth-mult)==i&&multHeight==i){
                                                    expandBy = i ;  //   拉伸因子
                                                    break;
                                                }

                                            }else{//  高大于宽
                                                if(multWidth==i&&(multHeight-mult)==i){
                                                    expandBy = i ;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    //   图片布局类型
                                    ImageView imageView = new ImageView(context) ;
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY); //   拉伸填满控件
                                    // One factor scales both sides, so the aspect ratio holds; the
                                    // 400 x 300 example becomes 1200 x 900 px, and FIT_XY fills
                                    // exactly that box.
                                    RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(bitmap.getWidth()*expandBy,expandBy*bitmap.getHeight());
                                    // The 20 px margins are not counted in the scale and sit
                                    // outside the scaled image.
                                    imageViewLayoutParams.setMargins(20,20,20,20) ; //   设置外边距
                                    imageView.setImageBitmap(bitmap);   //   设置图片

                                    // Location words here are "up"/"down", not the
                                    // "top"/"bottom" that TvScreenLayout uses. An unknown value
                                    // adds no rule, which leaves the image at the top-left, inset
                                    // by the 20 px margins.
                                    switch (materielBean.getLocation()){
                                        case "left":
                                            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                            break;
                                        case "right":
                                            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                            break ;
                                        case "middle":
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                            break;
                                        case "up":
                                            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                            break;
                                        case "down":
                                            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                            imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                            break;
                                        default:
                                            break ;
                                    }

                                    adImgLayout.addView(imageView,imageViewLayoutParams);
                                    // The overlay spans the whole container, so it covers the host
                                    // content beneath the positioned image.
                                    adLayout.addView(adImgLayout,RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                                    // A null container throws here; the inner catch reports -1 and
                                    // state 3 is never sent.
                                    container.addView(adLayout,RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                                    callback.onSuccess(state = 3,"打开暂停广告");

                                }catch (Throwable throwable){
                                    throwable.printStackTrace();
                                    callback.onFailure(-1,throwable.toString());
                                }

                                break ;
                            default:    //  下载失败：HTTP 码或 -1
                                callback.onFailure(httpResult.getCode(),"下载暂停广告失败");
                                break ;
                        }
                    }catch (Throwable throwable){
                        // Exceptions thrown by the callback in the failure path are only logged.
                        throwable.printStackTrace();
                    }
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }



    //  关闭广告
    private void removeAd(){
        try{
            if(!CommonUtils.isNull(adLayout)){
                // Only the ad layer leaves its parent; the host's own views stay.
                ViewGroup adLayoutParent =(ViewGroup) adLayout.getParent() ;
                if(!CommonUtils.isNull(adLayoutParent)){
                    adLayoutParent.removeView(adLayout);
                }
            }
            container.removeView(adLayout);
            callback.onSuccess(state = 4,"关闭暂停广告");
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }
}
