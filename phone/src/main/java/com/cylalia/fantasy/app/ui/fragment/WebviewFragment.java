/*
 * Shows an advertisement page in a WebView, with pull-to-refresh. onActivityCreated sets up the
 * refresh layout and the WebView and asks the server for the ad URL. onResponse decodes that URL
 * and loads it, and the WebViewClient then ends either the loading page or the refresh indicator.
 * isRefresh decides which of the two a page start, finish or error updates. isReceivedError
 * carries a load error through to the end of a refreshing page.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.http.Api;
import com.cylalia.fantasy.app.http.Response;
import com.cylalia.fantasy.app.http.impl.VolleyRequest;
import com.cylalia.fantasy.app.widget.PublicLoadLayout;
import com.cylalia.fantasy.util.FantasyUIs;

import java.net.URLDecoder;

public class WebviewFragment extends Fragment implements Response<String>, BGARefreshLayout.BGARefreshLayoutDelegate {

    private final String TAG = getClass().getName();

    @BindView(R.id.webview)
    WebView webView;

    @BindView(R.id.refreshLayout)
    BGARefreshLayout refreshLayout;

    private PublicLoadLayout rootView;
    private Unbinder mUnbinder;

    /**
     * True from a pull until the page finishes or the URL request fails.
     */
    private boolean isRefresh = false;
    /**
     * Set by onReceivedError, then read and cleared when a refreshing page finishes.
     */
    private boolean isReceivedError = false;

    public static Fragment newInstance() {
        Fragment fragment = new WebviewFragment();
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = FantasyUIs.createPage(getActivity(), R.layout.fragment_webview);
        // The page view is created before binding, so the bound fields resolve inside it.
        mUnbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 为BGARefreshLayout 设置代理
        refreshLayout.setDelegate(this);

        // 设置刷新样式
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getActivity(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Cache and history are cleared so that each visit fetches the page again, and the
        // software layer is also reapplied to pages opened from links.
        webView.clearCache(true);
        webView.clearHistory();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.webView.setWebViewClient(webViewClient);
        // The loading page shown here is ended by onPageFinished once the URL has loaded.
        Api.requestAdUrl(this, this);
        rootView.loading(false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels URL requests tagged with this fragment, then destroys the WebView and releases
        // the bindings.
        VolleyRequest.cancelPendingRequests(this);

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResponse(String url, boolean isCache) {
        if (isRemoving() || TextUtils.isEmpty(url)) {
            return;
        }

        Log.d(TAG, "ad url :" + url);
        Log.d(TAG, "ad url replace blank :" + url.replace(" ", ""));
        try {
            String baseUrl = URLDecoder.decode(url, "UTF-8");
            String dstUrl = baseUrl.substring(baseUrl.indexOf("h"), baseUrl.length());
            Log.d(TAG, "decode_baseUrl url :" + dstUrl);
            this.webView.loadUrl(dstUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        if (isRemoving()) {
            return;
        }

        // Outside a refresh, the error page replaces the loading page.
        if (rootView != null) {
            // A failed refresh keeps the page already shown, so that it can be pulled again.
            rootView.netError(isRefresh);
        }
        if (isRefresh) {
            if (refreshLayout != null) {
                refreshLayout.endRefreshing(false);
            }
            isRefresh = false;
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        if (isRemoving()) {
            return;
        }

        // Set before the request, so the callbacks for this load drive the refresh indicator
        // instead of the loading page.
        isRefresh = true;
        // An error left over from a load outside a refresh must not fail this one.
        isReceivedError = false;
        Api.requestAdUrl(this, this);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时停止加载
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (isRemoving()) {
                return;
            }
            if (!isRefresh) {
                rootView.loading(false);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished; url:" + url);
            if (isRemoving()) {
                return;
            }

            if (isRefresh) {
                if (refreshLayout != null) {
                    refreshLayout.endRefreshing(!isReceivedError);
                }
                if (isReceivedError) {
                    isReceivedError = false;
                }
                isRefresh = false;
            } else {
                rootView.finish();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isReceivedError = true;
            Log.d(TAG, "onReceivedError errorCode:" + errorCode + "; failingUrl:" + failingUrl + "; description:" + description);
        }
    };


}
