/*
 * Builds a home screen from a bundled JSON catalog behind a splash mask, which fades out one
 * second after the logo animation ends. The rest of the setup runs only when the app's signing
 * certificate serial matches a fixed value. startApp fills a "new" row, led by a weekly countdown
 * tile, and one horizontal row per category. It also preloads an apps page in an off-screen
 * WebView whose requests go through Utils.checkLocal, and counts launches in preferences to time a
 * rating prompt. A static handler carries message 0 (hide the mask) and message 5 (refresh the
 * countdown) onto its thread from the animation listener and a Timer thread.
 */
package com.dravedex.shortvideos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    LinearLayout newContainer;
    LinearLayout categoryContainer;
    WebView mPreloadWebView;
    RelativeLayout maskView;
    ImageView logoImageView;
    Timer timer;
    /**
     * Time of the last back press that showed the toast; a second press within 3000 ms of it
     * finishes the activity.
     */
    private long firstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        newContainer = findViewById(R.id.newContainer);
        categoryContainer = findViewById(R.id.categoryContainer);
        maskView = findViewById(R.id.maskView);
        // The mask starts visible and covers the content until message 0 reaches fadeOut().
        maskView.setVisibility(View.VISIBLE);
        logoImageView = findViewById(R.id.logoView);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Message 0 carries this activity as obj; MyHandler casts it back and calls
                // fadeOut(), so the mask hides about one second after the logo animation finishes.
                handler.sendMessageDelayed(handler.obtainMessage(0, MainActivity.this), 1000);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        logoImageView.startAnimation(anim);

        // parseSignature returns 0 only on a serial match. Any other value returns here, so the
        // catalog, ad views, button listeners and preload WebView are never set up, while the
        // splash still fades out through the animation path above.
        int r = parseSignature(this);
        Log.i("xxoo", "result = " + r);
        if (r != 0) {
            return;
        }
        startApp();
    }

    void startApp() {
        // loadItems runs first; through showItems it creates the countdown tile, which starts the
        // timer that onDestroy cancels.
        loadItems();
        initAdViews();

        // go to all apps page
        findViewById(R.id.bestAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(MainActivity.this, AppsActivity.class);
                startActivity(it);
            }
        });

        // This WebView loads the apps page without being added to any layout in this class. Its
        // intercepted requests can be downloaded by checkLocal into the external cache, where
        // later lookups by file name find them.
        mPreloadWebView = new WebView(this);
        mPreloadWebView.getSettings().setJavaScriptEnabled(true);
        mPreloadWebView.getSettings().setDomStorageEnabled(true);
        mPreloadWebView.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {

                // getUrl on a request exists only from API 21, hence the guard. On older versions
                // WebView calls the String overload below instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = request.getUrl();
                    WebResourceResponse response = Utils.checkLocal(MainActivity.this, uri);
                    if (response != null)
                        return response;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                Uri uri = Uri.parse(url);
                WebResourceResponse response = Utils.checkLocal(MainActivity.this, uri);
                if (response != null)
                    return response;
                return super.shouldInterceptRequest(view, url);
            }
        });

        // The query carries this package name and the numeric language code from Utils.getLang (0,
        // 1 or 2).
        String url = Utils.apps_url + "/apps.html?pn=" + getPackageName() + "&lang=" + Utils.getLang();
        mPreloadWebView.loadUrl(url);

        final SharedPreferences sp = getSharedPreferences("xxoo", MODE_PRIVATE);
        // "start" counts launches that reach startApp. The first launch reads 0 and stores 1. The
        // second reads 1, schedules the prompt and stores 2, and later launches skip it. Skip
        // writes 1 back, so the next launch prompts again.
        int count = sp.getInt("start", 0);
        if (count == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    askForRating();
                }
            }, 3000);
        }
        sp.edit().putInt("start", count + 1).apply();
        // This is assigned after the delayed runnable is posted but well before it runs 3000 ms
        // later, so askForRating finds it set.
        alertView = findViewById(R.id.alertView);
        findViewById(R.id.skipbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOut(alertView);
                sp.edit().putInt("start", 1).apply();
            }
        });
        findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOut(alertView);
                // OK leaves the stored count above 1, so the prompt does not return on later
                // launches.
                startMarket();
            }
        });
    }

    void askForRating() {
        fadeIn(alertView);
    }


    /**
     * Dispatches by msg.what and expects msg.obj to be a MainActivity. Codes other than 0 and 5
     * are ignored.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ((MainActivity) msg.obj).fadeOut();
                    break;
                case 5:
                    ((MainActivity) msg.obj).updateTime();
                    break;
                default:
            }
        }
    }

    RelativeLayout alertView;

    public void startMarket() {
        // A market: URI opens the store listing for this app's own package id.
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    void fadeOut() {
        fadeOut(maskView);
    }

    /**
     * Static, so every instance posts its messages to the same handler; each message names its
     * target activity in obj.
     */
    static Handler handler = new MyHandler();

    @Override
    protected void onDestroy() {
        // Cancelling stops the TimerTask from posting message 5. The WebView is destroyed and
        // dropped so its page stops loading.
        if (timer != null)
            timer.cancel();
        if (mPreloadWebView != null) {
            mPreloadWebView.removeAllViews();
            mPreloadWebView.destroy();
            mPreloadWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the raw bytes of the first signature listed for this package.
     */
    private static byte[] getSign(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        return packageInfo.signatures[0].toByteArray();
    }

    /**
     * Decodes the signature as an X.509 certificate and renders its serial as hex through
     * BigInteger.toString(16), which drops leading zeros, then compares it case-insensitively with
     * a fixed string. It returns 0 on a match and -1 on a mismatch, a null signature, a
     * certificate parse error or a missing package.
     */
    protected static int parseSignature(Context context) {
        try {
            byte[] sign = getSign(context);
            if (sign == null)
                return -1;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sign));
            String serialNumber = cert.getSerialNumber().toString(16);
            if (serialNumber.equalsIgnoreCase("173d70fd"))
                return 0;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    View createTimerButton() {
        View view = getLayoutInflater().inflate(R.layout.timer_layout, null);
        // The size is given in dp through dip2px, but setMarginStart and setMarginEnd take raw
        // pixels, so the 4-unit margins do not scale with density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dip2px(this, 126), Utils.dip2px(this, 180));
        lp.setMarginStart(4);
        lp.setMarginEnd(4);
        view.setLayoutParams(lp);
        TextView label = view.findViewById(R.id.timerHint);
        TextView text = view.findViewById(R.id.timerText);
        label.setTypeface(FontsUtils.getCMTTypeface(this));
        text.setTypeface(FontsUtils.getCMTTypeface(this));
        // Ticks every second after a one-second delay, on the Timer's own thread. Message 5 moves
        // each update onto the handler, where updateTime touches views.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(5, MainActivity.this).sendToTarget();
            }
        }, 1000, 1000);
        return view;
    }

    /**
     * Counts down to the end of Saturday, with DAY_OF_WEEK running from 1 for Sunday to 7 for
     * Saturday. Friday 10:15:20 gives w=6, so hours = 23 + 24 - 10 = 37, minutes 59 - 15 = 44 and
     * seconds 59 - 20 = 39, shown as "37:44:39". Saturday 23:59:59 shows "0:00:00". Hours are
     * never zero-padded.
     */
    void updateTime() {
        Calendar calendar = Calendar.getInstance();
        int w = calendar.get(Calendar.DAY_OF_WEEK);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        min = 59 - min;
        s = 59 - s;
        String text = (23 + (7 - w) * 24 - h) + ":"
                + (min < 10 ? "0" : "") + min + ":"
                + (s < 10 ? "0" : "") + s;
        ((TextView) findViewById(R.id.timerText)).setText(text);
    }

    /**
     * Both containers are cleared first, so a repeat call rebuilds instead of appending. A missing
     * "new" or "category" array throws JSONException before any view is added, and loadItems logs
     * it.
     */
    void showItems(JSONObject root) throws JSONException {
        newContainer.removeAllViews();
        categoryContainer.removeAllViews();

        JSONArray items = root.getJSONArray("new");
        JSONArray categories = root.getJSONArray("category");
        View timerButton = createTimerButton();
        newContainer.addView(timerButton);
        for(int i = 0; i < items.length(); i++) {
            RelativeLayout itemView = createButton(items.getJSONObject(i));
            newContainer.addView(itemView);
        }

        // create items by category
        for(int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            final String categoryName = category.getString("name");
            final JSONArray categoryItems = category.getJSONArray("items");
            // Each header holds the category name, a "+N" item count placed below it, and a "more"
            // button pinned to the right and centred vertically.
            RelativeLayout head = new RelativeLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Utils.dip2px(this, 10), Utils.dip2px(this, 10), Utils.dip2px(this, 0), Utils.dip2px(this,10));
            head.setLayoutParams(lp);
            TextView tv = new TextView(this);
            tv.setTypeface(FontsUtils.getCMTTypeface(this));
            tv.setTextSize(16);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setText(categoryName);
            // The generated id lets the count label's BELOW rule refer to the title inside the
            // same RelativeLayout.
            final int textId = View.generateViewId();
            tv.setId(textId);
            head.addView(tv);

            final int count = categoryItems.length();
            TextView txCount = new TextView(this);
            txCount.setTypeface(FontsUtils.getCMTTypeface(this));
            txCount.setText("+" + count);
            txCount.setTextColor(Color.parseColor("#fc996f"));
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.BELOW, textId);
            txCount.setLayoutParams(rlp);
            head.addView(txCount);

            ImageButton btn = new ImageButton(this);
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Utils.dip2px(this, 54),
                    Utils.dip2px(this, 31));
            llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llp.addRule(RelativeLayout.CENTER_VERTICAL);

            btn.setBackground(getResources().getDrawable(R.drawable.more_btn));
            btn.setLayoutParams(llp);
            head.addView(btn);

            // The detail screen receives the name, the count and the whole item array serialized
            // back to a JSON string, under request code 1002.
            btn.setOnClickListener(new View.OnClickListener() {
                // goto more page
                @Override
                public void onClick(View v) {
                    Intent it = new Intent();
                    it.setClass(MainActivity.this, DetailActivity.class);
                    it.putExtra("category", categoryName);
                    it.putExtra("count", count);
                    it.putExtra("items", categoryItems.toString());
                    startActivityForResult( it, 1002);
                }
            });

            HorizontalScrollView sv = new HorizontalScrollView(this);
            sv.setHorizontalScrollBarEnabled(false);
            sv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout container = new LinearLayout(this);
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(llp1);
            // The HorizontalScrollView holds a single LinearLayout, and each item button is added
            // to it rather than to the scroll view.
            sv.addView(container);
            // create apps horizontally
            for(int j = 0; j < categoryItems.length(); j++) {
                JSONObject item = categoryItems.getJSONObject(j);
                View itemView = createButton(item);
                container.addView(itemView);
            }

            // Adding the header before its scroll row keeps each category's items directly under
            // its title in the vertical container.
            categoryContainer.addView(head);
            categoryContainer.addView(sv);
        }
    }

    /**
     * Reads assets/all.json as UTF-8 in 1024-char chunks until read returns -1 at end of stream,
     * then parses and renders it. On an I/O or JSON error it only logs, leaving the lists empty.
     */
    void loadItems() {
        StringBuilder b = new StringBuilder();
        try {
            InputStreamReader in = new InputStreamReader(Utils.getAssetsFile(this, "all.json"), StandardCharsets.UTF_8);
            char[] buffer = new char[1024];
            int size;
            while((size = in.read(buffer)) > 0) {
                b.append(buffer, 0, size);
            }
            in.close();
            JSONObject root = new JSONObject(b.toString());
            showItems(root);
        } catch (IOException e) {
            Log.e("xxoo", "Fails to open json file");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("xxoo", "Fails to load json file");
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An open dialog layer closes first and consumes the press.
        if (alertView != null && alertView.getVisibility() == View.VISIBLE) {
            fadeOut(alertView);
            return;
        } else if (alertView2 != null && alertView2.getVisibility() == View.VISIBLE) {
            fadeOut(alertView2);
            return;
        }
        // A press at 0 ms shows the toast; one at 2500 ms finishes. One at 3500 ms shows the toast
        // again and restarts the window.
        if (System.currentTimeMillis() - firstTime < 3000) {
            finish();
        } else {
            firstTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.backagain, Toast.LENGTH_SHORT).show();
        }
    }
}
