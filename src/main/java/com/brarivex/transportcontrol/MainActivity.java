/*
 * Hosts the portal inside the Capacitor bridge WebView, lays a native sign-in screen over it, and
 * adapts the web pages for use in the app. A page-load listener injects a script into each
 * finished page. The script restyles and rearranges the login pages, adds pull-to-refresh and
 * connection notices, and sends a fixed set of public paths back to the agent login. A
 * document-start script and an overridden WebViewClient apply the same redirect earlier, and
 * main-frame load errors show a built-in offline page. A native sign-in posts the form into the
 * WebView and keeps the role in pendingSignInRole until the next page load or main-frame error
 * settles it. A JavaScript interface lets pages print the card preview through Android printing or
 * save base64 PDF data into Downloads.
 */
package com.brarivex.transportcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Implements the login view's listener, so sign-in and open-page requests from the native screen
 * arrive here and drive the WebView directly.
 */
public class MainActivity extends BridgeActivity implements NativePortalLoginView.Listener {
    /**
     * Evaluated after every page load. The style element, spinner and notice are looked up by id
     * before being created, so an element that already exists is reused. enhancePortalUi reruns on
     * every DOM change through the MutationObserver, so each step first checks for its own marker,
     * such as data-role buttons, the register link or the secondary-links wrapper. handledBatches
     * makes sure each production toggle is collapsed at most once. Pull-to-refresh starts only
     * with one finger when the page is within 2px of the top. The spinner offset is dy times 0.52,
     * clamped to 12 to 68 px, so a 100px drag gives 52px, and the wheel spins past 24px.
     */
    private static final String APP_PORTAL_ONLY_SCRIPT = "(function(){" +
        "var id='maaf-app-portal-style';" +
        "var style=document.getElementById(id);" +
        "if(!style){style=document.createElement('style');style.id=id;(document.head||document.documentElement).appendChild(style);}" +
        "style.textContent='footer.site-footer,footer.agent-portal-footer,footer.page-footer,footer.public-footer,.card-print-footer,a[href*=\"/security\"]{display:none!important;}" +
        ".site-header,.app-portal-header{display:none!important;}" +
        ".login-topline{display:flex;align-items:center;justify-content:space-between;gap:16px;margin-bottom:18px;}" +
        ".login-topline .login-emblem{flex:none;margin:0;}" +
        ".maaf-app-register-top-link{display:inline-flex;min-height:40px;align-items:center;justify-content:center;padding:0 15px;border-radius:8px;background:#f8b719;color:#15314c;font-size:12px;font-weight:700;text-decoration:none;white-space:nowrap;}" +
        ".login-page-wrap{min-height:100vh!important;min-height:100dvh!important;display:grid!important;place-items:center!important;}" +
        ".login-secondary-actions{align-items:flex-start!important;}" +
        ".maaf-app-secondary-links{display:grid;justify-items:end;gap:7px;}" +
        ".maaf-app-secondary-links .login-forgot-link{margin:0;}" +
        ".maaf-app-secondary-links a{color:#365d7d;font-size:11px;font-weight:600;text-decoration:underline;text-underline-offset:3px;}" +
        ".app-login-portal-toggle{display:grid;grid-template-columns:1fr 1fr;gap:4px;width:min(100%,280px);padding:4px;margin:0 auto 24px;border:1px solid #e4ebf1;border-radius:999px;background:#f4f7fa;}" +
        ".app-login-portal-toggle button{appearance:none;border:0;background:transparent;display:flex;min-height:42px;align-items:center;justify-content:center;border-radius:999px;color:#64788d;font:700 13px system-ui,sans-serif;cursor:pointer;}" +
        ".app-login-portal-toggle button.is-active{background:#15314c;color:#fff;box-shadow:0 2px 7px #15314c26;}" +
        ".maaf-login-role-content{animation:maaf-login-slide-in .28s cubic-bezier(.2,.7,.3,1) both;}" +
        "@keyframes maaf-login-slide-in{from{opacity:.6;transform:translateX(var(--maaf-slide-from,18px));}to{opacity:1;transform:translateX(0);}}" +
        ".maaf-login-role-content.slide-from-admin{--maaf-slide-from:18px;}" +
        ".maaf-login-role-content.slide-from-agent{--maaf-slide-from:-18px;}" +
        "@media(max-width:600px){.card-print-preview .print-side.print-paired-side{width:calc(100vw - 32px)!important;height:auto!important;aspect-ratio:auto!important;grid-template-columns:minmax(0,1fr)!important;grid-template-rows:none!important;grid-auto-rows:auto!important;gap:10px!important;padding:8px!important;overflow:visible!important}.card-print-preview .print-card-pair{width:100%!important;grid-template-columns:repeat(2,minmax(0,1fr))!important;gap:8px!important}.card-print-preview .print-card-pair .physical-card{width:100%!important;height:auto!important;min-width:0!important;aspect-ratio:85.6/54!important}.card-print-preview .card-back{padding:4%!important}.card-print-preview .card-back-heading{height:25%!important}.card-print-preview .card-back-heading>div{margin-left:32%!important;min-width:0}.card-print-preview .card-back-content{height:60%!important}.card-print-preview .card-back-heading>div b{font-size:clamp(9px,2.6vw,12px)!important}.card-print-preview .card-back-heading>div strong{font-size:clamp(7px,2vw,9px)!important}.card-print-preview .card-multimodal>span{font-size:clamp(6px,1.65vw,8px)!important}.card-print-preview .card-qr-block{width:29%!important;height:96%!important;min-width:0;padding:2px;gap:2px}.card-print-preview .card-qr-block img{width:100%;height:auto;flex:1;min-height:0}.card-print-preview .card-qr-block small{max-width:100%;font-size:clamp(5px,1.55vw,7px)!important;line-height:1.15;white-space:normal!important;overflow-wrap:anywhere;text-align:center}.card-print-preview .card-id-stripe{width:3%!important;margin:0 3%!important}.card-print-preview .tap-rings{width:11mm!important;height:11mm!important;border-width:.7mm!important}.card-print-preview .tap-copy{font-size:clamp(7px,2vw,9px)!important}.card-print-preview .tap-copy b{font-size:clamp(8px,2.2vw,10px)!important}.card-print-preview .card-tap-area>small{font-size:clamp(6px,1.7vw,8px)!important;letter-spacing:0}.card-print-preview .card-security-strip{left:4%;right:4%;gap:2px;font-size:clamp(5.5px,1.55vw,7px)!important;letter-spacing:0}.card-print-preview .card-security-strip span{max-width:45%;overflow:hidden;font-size:clamp(4.5px,1.25vw,5.5px);text-overflow:ellipsis;white-space:nowrap}}" +
        "#maaf-refresh-indicator{position:fixed;z-index:2147483647;left:50%;top:0;width:42px;height:42px;border-radius:50%;background:#fff;box-shadow:0 3px 14px rgba(21,49,76,.2);display:grid;place-items:center;opacity:0;transform:translate(-50%,-56px);pointer-events:none;transition:opacity .15s ease,transform .15s ease;}" +
        "#maaf-refresh-indicator.visible{opacity:1;transform:translate(-50%,var(--maaf-pull-offset,12px));}" +
        "#maaf-refresh-wheel{width:22px;height:22px;border:3px solid #dbe4ed;border-top-color:#d99a00;border-radius:50%;box-sizing:border-box;}" +
        "#maaf-refresh-indicator.rolling #maaf-refresh-wheel{animation:maaf-spin .72s linear infinite;}" +
        "@keyframes maaf-spin{to{transform:rotate(360deg);}}" +
        "#maaf-network-notice{position:fixed;z-index:2147483647;left:16px;right:16px;bottom:calc(16px + env(safe-area-inset-bottom,0px));padding:13px 16px;border-radius:12px;background:#15314c;color:#fff;font:600 14px/1.4 system-ui,sans-serif;box-shadow:0 5px 20px rgba(21,49,76,.25);opacity:0;transform:translateY(12px);transition:opacity .2s ease,transform .2s ease;pointer-events:none;}" +
        "#maaf-network-notice.visible{opacity:1;transform:translateY(0);}';" +
        "var spinner=document.getElementById('maaf-refresh-indicator');" +
        "if(!spinner){spinner=document.createElement('div');spinner.id='maaf-refresh-indicator';spinner.setAttribute('aria-hidden','true');var wheel=document.createElement('span');wheel.id='maaf-refresh-wheel';spinner.appendChild(wheel);document.body.appendChild(spinner);}" +
        "var notice=document.getElementById('maaf-network-notice');" +
        "if(!notice){notice=document.createElement('div');notice.id='maaf-network-notice';notice.setAttribute('role','status');notice.setAttribute('aria-live','polite');document.body.appendChild(notice);}" +
        "var noticeTimer;function showNotice(message,persistent){notice.textContent=message;notice.classList.add('visible');clearTimeout(noticeTimer);if(!persistent)noticeTimer=setTimeout(function(){notice.classList.remove('visible');},4500);}" +
        "window.maafShowNetworkError=function(){showNotice('Connection lost. Check your network and try again.',true);};" +
        "window.addEventListener('offline',function(){window.maafShowNetworkError();});window.addEventListener('online',function(){showNotice('Connection restored.');});" +
        "if(navigator.onLine===false)window.maafShowNetworkError();" +
        "var handledBatches=new WeakSet();" +
        "function enhancePortalUi(){" +
        "var path=location.pathname;" +
        "var panel=document.querySelector('.login-panel');" +
        "if(panel&&(path==='/agent/login'||path==='/admin/login')){" +
        "var portalToggle=panel.querySelector('.app-login-portal-toggle');" +
        "if(portalToggle&&!portalToggle.querySelector('button[data-role]')){portalToggle.remove();portalToggle=null;}" +
        "if(!portalToggle){" +
        "portalToggle=document.createElement('nav');portalToggle.className='app-login-portal-toggle';portalToggle.setAttribute('aria-label','Choose login portal');portalToggle.dataset.nativeFallback='true';" +
        "[['agent','Agent'],['admin','Admin']].forEach(function(item){var button=document.createElement('button');button.type='button';button.dataset.role=item[0];button.textContent=item[1];portalToggle.appendChild(button);});" +
        "var roleContent=document.createElement('div');roleContent.className='maaf-login-role-content';Array.from(panel.childNodes).forEach(function(node){roleContent.appendChild(node.cloneNode(true));});panel.textContent='';panel.appendChild(portalToggle);panel.appendChild(roleContent);" +
        "}" +
        "portalToggle.querySelectorAll('button[data-role]').forEach(function(button){var active=button.dataset.role===(path==='/admin/login'?'admin':'agent');button.classList.toggle('is-active',active);button.setAttribute('aria-pressed',active?'true':'false');});" +
        "portalToggle.querySelectorAll('a').forEach(function(link){if(new URL(link.href,location.href).pathname===path)link.setAttribute('aria-current','page');else link.removeAttribute('aria-current');});" +
        "var emblem=panel.querySelector('.login-emblem');" +
        "if(path==='/agent/login'&&emblem&&!panel.querySelector('.login-register-top-link,.maaf-app-register-top-link')){" +
        "var topLine=document.createElement('div');topLine.className='login-topline';emblem.parentNode.insertBefore(topLine,emblem);topLine.appendChild(emblem);" +
        "var register=document.createElement('a');register.href='/agent/signup?app=1';register.className='maaf-app-register-top-link';register.textContent='Register Now';topLine.appendChild(register);" +
        "}" +
        "var heading=panel.querySelector('h1');var desiredHeading=panel.dataset.activeRole==='admin'?'Admin Login':panel.dataset.activeRole==='agent'?'Agent Login':(path==='/admin/login'?'Admin Login':'Agent Login');if(heading&&heading.textContent!==desiredHeading)heading.textContent=desiredHeading;" +
        "var submit=panel.querySelector('.login-submit');if(submit)Array.from(submit.childNodes).forEach(function(node,index){if(node.nodeType===3)node.textContent=index===0?'Sign in ':'';});" +
        "if(path==='/agent/login'){var secondary=panel.querySelector('.login-secondary-actions');var forgot=secondary&&secondary.querySelector('.login-forgot-link');if(secondary&&forgot&&!secondary.querySelector('.maaf-app-secondary-links')){var links=document.createElement('div');links.className='maaf-app-secondary-links';links.appendChild(forgot);secondary.appendChild(links);}}" +
        "}" +
        "document.querySelectorAll('.transport-production-toggle').forEach(function(toggle){if(handledBatches.has(toggle))return;handledBatches.add(toggle);if(toggle.getAttribute('aria-expanded')==='true')toggle.click();});" +
        "}" +
        "enhancePortalUi();new MutationObserver(enhancePortalUi).observe(document.documentElement,{childList:true,subtree:true});" +
        "document.addEventListener('click',function(event){" +
        "var target=event.target;" +
        "var button=target&&target.closest?target.closest('.app-login-portal-toggle[data-native-fallback=true] button[data-role]'):null;if(button){event.preventDefault();location.assign('/'+button.dataset.role+'/login?app=1');return;}" +
        "var reveal=target&&target.closest?target.closest('.password-field button'):null;if(!reveal)return;event.preventDefault();event.stopImmediatePropagation();var input=reveal.parentNode&&reveal.parentNode.querySelector('input');if(!input)return;input.type=input.type==='password'?'text':'password';reveal.setAttribute('aria-label',input.type==='password'?'Show password':'Hide password');reveal.setAttribute('aria-pressed',input.type==='text'?'true':'false');},true);" +
        "var portal=location.origin+'/agent/login?app=1';" +
        "function restricted(url){return url.origin===location.origin&&['/','/security','/security/','/how-it-works','/how-it-works/','/platform','/platform/'].indexOf(url.pathname)>=0;}" +
        "function keepInPortal(){try{if(restricted(new URL(location.href)))location.replace(portal);}catch(e){}}" +
        "keepInPortal();" +
        "document.addEventListener('click',function(event){var node=event.target;var link=node&&node.closest?node.closest('a[href]'):null;if(!link)return;try{var target=new URL(link.href,location.href);if(restricted(target)){event.preventDefault();event.stopPropagation();location.assign(portal);}}catch(e){}},true);" +
        "window.addEventListener('popstate',keepInPortal);" +
        "var refreshStart=null;" +
        "function pageAtTop(){return Math.max(window.scrollY||0,document.documentElement.scrollTop||0,document.body?document.body.scrollTop:0)<=2;}" +
        "document.addEventListener('touchstart',function(event){if(event.touches.length!==1||!pageAtTop()){refreshStart=null;return;}var touch=event.touches[0];refreshStart={x:touch.clientX,y:touch.clientY};},{passive:true});" +
        "document.addEventListener('touchmove',function(event){if(!refreshStart||!event.touches.length)return;var touch=event.touches[0];var dy=touch.clientY-refreshStart.y;if(dy>8&&pageAtTop()){spinner.style.setProperty('--maaf-pull-offset',Math.min(68,Math.max(12,dy*.52))+'px');spinner.classList.add('visible');if(dy>24)spinner.classList.add('rolling');}},{passive:true});" +
        "document.addEventListener('touchend',function(event){if(!refreshStart||!event.changedTouches.length)return;var start=refreshStart;refreshStart=null;var touch=event.changedTouches[0];if(touch.clientY-start.y>110&&Math.abs(touch.clientX-start.x)<80&&pageAtTop()){function stopRefresh(){spinner.classList.remove('visible','rolling');spinner.style.removeProperty('--maaf-pull-offset');}function reportOffline(){stopRefresh();window.maafShowNetworkError();}if(navigator.onLine===false){reportOffline();return;}spinner.style.setProperty('--maaf-pull-offset','18px');spinner.classList.add('visible','rolling');setTimeout(function(){if(navigator.onLine===false){reportOffline();return;}var controller=window.AbortController?new AbortController():null;var timeout=controller?setTimeout(function(){controller.abort();},3500):null;fetch(location.href,{method:'HEAD',cache:'no-store',signal:controller?controller.signal:undefined}).then(function(){if(timeout)clearTimeout(timeout);location.reload();}).catch(function(){if(timeout)clearTimeout(timeout);reportOffline();});},420);}else{spinner.classList.remove('visible','rolling');spinner.style.removeProperty('--maaf-pull-offset');}},{passive:true});" +
        "document.addEventListener('touchcancel',function(){refreshStart=null;},{passive:true});" +
        "})();";

    /**
     * A self-contained page with inline styles and no external resources, so it can render while
     * the network is down. Try again uses location.replace, which swaps out the fallback's history
     * entry rather than adding a new one.
     */
    private static final String OFFLINE_FALLBACK_HTML = "<!doctype html><html><head>"
        + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
        + "<meta name='theme-color' content='#f3f6fa'>"
        + "<style>"
        + "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:grid;place-items:center;padding:24px;background:#f3f6fa;color:#15314c;font:16px/1.55 system-ui,sans-serif}"
        + ".card{max-width:420px;background:#fff;border:1px solid #dce5ee;border-radius:20px;padding:30px;box-shadow:0 12px 36px rgba(21,49,76,.09)}"
        + ".mark{display:grid;place-items:center;width:54px;height:54px;border-radius:16px;background:#fff3d3;color:#ad7900;font-size:26px}"
        + ".card h1{font-size:24px;line-height:1.2;margin:20px 0 10px}.card p{color:#697f95;margin:0 0 22px}"
        + ".card button{width:100%;border:0;border-radius:10px;padding:14px;background:#15314c;color:#fff;font:700 15px system-ui,sans-serif}"
        + "</style></head><body><main class='card'><div class='mark'>\u21bb</div>"
        + "<h1>Connection lost</h1>"
        + "<p>Check your network connection. Your portal will be here when you reconnect.</p>"
        + "<button onclick=\"location.replace('https://portal.example/agent/login?app=1')\">Try again</button>"
        + "</main></body></html>";

    /**
     * Set on the first finished page load and never reset; onReceivedError reads it.
     */
    private boolean hasLoadedPortal = false;

    /** The native sign-in screen over the WebView; null once it is closed. */
    private NativePortalLoginView loginView;

    /** The role whose sign-in was posted and whose result page has not loaded yet; null otherwise. */
    private String pendingSignInRole;

    /**
     * The listener is added to bridgeBuilder before super.load() builds the bridge. The bridge and
     * its WebView are read only after that call.
     */
    @Override
    protected void load() {
        bridgeBuilder.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    // Marked before any other step, so a main-frame error that comes after this
                    // load sees that a page has already loaded.
                    hasLoadedPortal = true;
                    // Each load brings a new document, so the styles, spinner, notice, listeners
                    // and restricted-path redirect have to be installed again every time.
                    webView.evaluateJavascript(APP_PORTAL_ONLY_SCRIPT, null);
                    // The page that a posted sign-in leads to: still the login page means refused.
                    if (pendingSignInRole != null) {
                        // getPath drops the query, so a refused post that lands on the login URL
                        // with ?app=1 still counts as the login page. A null URL gives a null
                        // path, which falls through to closeLogin.
                        String path = webView.getUrl() == null ? null : Uri.parse(webView.getUrl()).getPath();
                        // For example, with the role agent, landing on /agent/login fails the
                        // sign-in, while landing on any other path, such as a dashboard, removes
                        // the overlay.
                        if (("/" + pendingSignInRole + "/login").equals(path)) {
                            failSignIn("Sign in failed. Check your details and try again.");
                        } else {
                            closeLogin();
                        }
                    }
                }
            }
        );
        super.load();
        WebView webView = bridge.getWebView();
        // Exposes the PdfDownloadBridge methods to page scripts as MaafPdfBridge. Its methods are
        // called on a WebView thread rather than the UI thread.
        webView.addJavascriptInterface(new PdfDownloadBridge(), "MaafPdfBridge");
        // Built with this activity as both context and listener. addContentView stacks it at full
        // size above the existing content, so it covers the WebView until closeLogin removes it.
        loginView = new NativePortalLoginView(this, this);
        addContentView(
            loginView,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Where the WebView lacks document-start scripts, only shouldOverrideUrlLoading and the
        // page-load script enforce the redirect and hide the headers and footers.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Runs before any page script, and only in documents from the two listed https
            // origins. It redirects the denied paths before they render and hides the header and
            // footer from the start. If documentElement does not exist yet, a MutationObserver
            // retries until the style is added and then disconnects.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                "(function(){" +
                "var denied=['/','/security','/security/','/how-it-works','/how-it-works/','/platform','/platform/'];" +
                "if(['portal.example','www.portal.example'].indexOf(location.hostname)>=0&&denied.indexOf(location.pathname)>=0){location.replace('/agent/login?app=1');return;}" +
                "var css='.site-header,.app-portal-header,footer.site-footer,footer.agent-portal-footer,footer.page-footer,footer.public-footer{display:none!important;}';" +
                "function add(){var root=document.documentElement;if(!root)return false;var style=document.createElement('style');style.textContent=css;(document.head||root).appendChild(style);return true;}" +
                "if(!add()){var observer=new MutationObserver(function(){if(add())observer.disconnect();});observer.observe(document,{childList:true,subtree:true});}" +
                "})();",
                Collections.unmodifiableSet(
                    new HashSet<>(
                        Arrays.asList(
                            "https://portal.example",
                            "https://www.portal.example"
                        )
                    )
                )
            );
        }
        // Subclasses BridgeWebViewClient so that anything not handled here still gets the bridge's
        // own behaviour through the super calls.
        bridge.setWebViewClient(
            new BridgeWebViewClient(bridge) {
                @Override
                public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
                ) {
                    Uri url = request.getUrl();
                    String path = url.getPath();
                    // These seven paths also appear in both injected scripts, so the three lists
                    // have to change together.
                    boolean appOnlyPage =
                        "/".equals(path) ||
                        "/security".equals(path) ||
                        "/security/".equals(path) ||
                        "/how-it-works".equals(path) ||
                        "/how-it-works/".equals(path) ||
                        "/platform".equals(path) ||
                        "/platform/".equals(path);
                    // Only top-level https navigations to the two portal hosts are redirected. The
                    // same path in a subframe, or over another scheme, goes to super unchanged.
                    if (
                        request.isForMainFrame() &&
                        "https".equals(url.getScheme()) &&
                        ("portal.example".equals(url.getHost()) ||
                            "www.portal.example".equals(url.getHost())) &&
                        appOnlyPage
                    ) {
                        view.loadUrl(
                            "https://portal.example/agent/login?app=1"
                        );
                        // Returning true tells the WebView this navigation is handled, so the
                        // original request is dropped in favour of the login load above.
                        return true;
                    }
                    // Non-restricted navigations keep the bridge's own URL handling.
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
                ) {
                    // Errors from subresources such as images or scripts skip the fallback and go
                    // straight to the bridge's handler.
                    if (request.isForMainFrame()) {
                        // Settling the pending sign-in here clears pendingSignInRole, so the load
                        // of the fallback page cannot be taken as a sign-in result that closes the
                        // overlay.
                        if (pendingSignInRole != null) {
                            failSignIn("Connection lost. Check your network and try again.");
                        }
                        // The fallback is based on the login URL, which neither the document-start
                        // script nor the portal-only script redirects, and Try again goes there too.
                        // Once any page has loaded, the failing load is halted first.
                        if (hasLoadedPortal) {
                            view.stopLoading();
                            view.loadDataWithBaseURL(
                                "https://portal.example/agent/login?app=1",
                                OFFLINE_FALLBACK_HTML,
                                "text/html",
                                "UTF-8",
                                null
                            );
                        } else {
                            view.loadDataWithBaseURL(
                                "https://portal.example/agent/login?app=1",
                                OFFLINE_FALLBACK_HTML,
                                "text/html",
                                "UTF-8",
                                null
                            );
                        }
                        // Returning early keeps the bridge's own error handling away from
                        // main-frame failures, which the fallback page now covers.
                        return;
                    }
                    super.onReceivedError(view, request, error);
                }
            }
        );
    }

    /**
     * Called by the login view with the chosen role and the credentials.
     */
    @Override
    public void onSignIn(String role, String username, String password) {
        // Set before posting, so the page-load listener can compare the result page with the login
        // path built from this same role.
        pendingSignInRole = role;
        // Uri.encode leaves only letters, digits and _-!.~'()* as they are, so the form body
        // carries any character of either value.
        String form = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        // The role goes straight into the path, giving /agent/login or /admin/login. postUrl sends
        // the bytes as the body of a form POST whose result loads in this WebView.
        bridge.getWebView().postUrl(
            "https://portal.example/" + role + "/login?app=1",
            form.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * The path is appended right after the host, so it needs a leading slash.
     */
    @Override
    public void onOpenPage(String path) {
        // Closing first also clears any pending sign-in, so the page opened here is not judged as
        // a sign-in result.
        closeLogin();
        bridge.getWebView().loadUrl("https://portal.example" + path);
    }

    /** Ends the waiting sign-in with this message on the screen and submit enabled again. */
    private void failSignIn(String message) {
        pendingSignInRole = null;
        loginView.showError(message);
        loginView.setBusy(false);
    }

    /**
     * Removes the overlay and forgets the pending role. Because loginView is nulled, later calls
     * only clear the role.
     */
    private void closeLogin() {
        pendingSignInRole = null;
        if (loginView != null) {
            ((ViewGroup) loginView.getParent()).removeView(loginView);
            loginView = null;
        }
    }

    /**
     * Methods that page scripts call through MaafPdfBridge. They run off the UI thread, so WebView
     * access and toasts are posted to the UI thread.
     */
    private final class PdfDownloadBridge {
        @JavascriptInterface
        public void printCurrentPage() {
            // WebView and print calls must run on the UI thread, so the whole job is posted there.
            runOnUiThread(() -> {
                try {
                    WebView webView = bridge.getWebView();
                    PrintManager printManager =
                        (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // A missing WebView or print service throws here, so the catch below shows the
                    // same toast as any other failure.
                    if (webView == null || printManager == null) {
                        throw new IllegalStateException("Android printing is not available.");
                    }
                    // Injects print-only CSS that hides everything except .card-print-preview and
                    // lays it out as A4 sheets of 210mm. Each row pairs two 85.6 by 54 mm cards
                    // with a 5mm gap, making 176.2mm, and five rows of 54mm with 2mm gaps plus 4mm
                    // of top padding use 282mm of the 297mm page. Reusing the style id keeps
                    // repeated prints to one element.
                    webView.evaluateJavascript(
                        "(function(){" +
                        "var s=document.getElementById('maaf-pdf-print-style');" +
                        "if(!s){s=document.createElement('style');s.id='maaf-pdf-print-style';document.head.appendChild(s);}" +
                        "s.textContent='@media print{html,body{background:#fff!important;overflow:visible!important}body *{visibility:hidden!important}.card-print-preview,.card-print-preview *{visibility:visible!important}.card-print-preview{position:fixed!important;inset:0 auto auto 0!important;width:210mm!important;max-width:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;background:#fff!important;overflow:visible!important}.card-print-preview-heading{display:none!important}.card-print-preview .print-document{display:block!important;width:210mm!important;gap:0!important}.card-print-preview .print-sheet{display:block!important;width:210mm!important;margin:0!important;break-after:page!important;page-break-after:always!important}.card-print-preview .print-sheet:last-child{break-after:auto!important;page-break-after:auto!important}.card-print-preview .print-side.print-paired-side{width:210mm!important;height:297mm!important;aspect-ratio:auto!important;padding:4mm 0 0!important;grid-template-columns:1fr!important;grid-template-rows:repeat(5,54mm)!important;gap:2mm!important;place-content:start center!important}.card-print-preview .print-card-pair{width:176.2mm!important;justify-self:center!important;grid-template-columns:repeat(2,85.6mm)!important;gap:5mm!important;break-inside:avoid!important;page-break-inside:avoid!important}.card-print-preview .physical-card{width:85.6mm!important;height:54mm!important;aspect-ratio:auto!important;break-inside:avoid!important;page-break-inside:avoid!important}}@page{size:A4 portrait;margin:0}';" +
                        "return true;})()",
                        value -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // This callback runs 250ms after the style script, outside the outer
                            // try, so it needs its own catch.
                            try {
                                // Built only after the print CSS is in the document, so the
                                // adapter prints with the A4 card layout.
                                PrintDocumentAdapter adapter =
                                    webView.createPrintDocumentAdapter("Transit-Trip-Cards");
                                // A4, 300 by 300 dpi, no margins and colour, passed to the print
                                // dialog as its starting settings.
                                PrintAttributes attributes =
                                    new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .setResolution(
                                            new PrintAttributes.Resolution("maaf_pdf", "Transit PDF", 300, 300)
                                        )
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                        .build();
                                printManager.print("Transit trip cards", adapter, attributes);
                            } catch (Exception printException) {
                                Toast.makeText(
                                    MainActivity.this,
                                    "Could not open PDF printing: " + (printException.getMessage() == null ? "try again" : printException.getMessage()),
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }, 250)
                    );
                } catch (Exception exception) {
                    // Catches failures raised before the delayed print callback is scheduled.
                    Toast.makeText(
                        MainActivity.this,
                        "Could not open PDF printing: " + (exception.getMessage() == null ? "try again" : exception.getMessage()),
                        Toast.LENGTH_LONG
                    ).show();
                }
            });
        }

        @JavascriptInterface
        public String savePdf(String requestedName, String encodedPdf) {
            // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING are available only from Android
            // 10, so older versions get an error string instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return "ERROR:Saving PDFs to Downloads requires Android 10 or newer.";
            }
            Uri fileUri = null;
            try {
                // Each character outside letters, digits, dot, underscore and hyphen becomes a
                // hyphen. For example, Trip cards/May.PDF becomes Trip-cards-May.PDF, which
                // already ends in .pdf ignoring case, while cards becomes cards.pdf. A null name
                // falls back to the default.
                String safeName = requestedName == null
                    ? "Transit-trip-cards.pdf"
                    : requestedName.replaceAll("[^A-Za-z0-9._-]", "-");
                if (!safeName.toLowerCase().endsWith(".pdf")) {
                    safeName += ".pdf";
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                // Saves under Downloads/Transit, which matches the path in the success toast.
                values.put(
                    MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Transit"
                );
                // A pending entry stays hidden from other apps until IS_PENDING is cleared after
                // the bytes are written.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                fileUri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
                );
                if (fileUri == null) {
                    return "ERROR:Android could not create the PDF in Downloads.";
                }
                // Decoding happens after the entry is inserted, so malformed base64 throws into
                // the catch, which deletes the empty entry.
                byte[] bytes = Base64.decode(encodedPdf, Base64.DEFAULT);
                // try-with-resources closes the stream before IS_PENDING is cleared, so the file
                // is complete when it becomes visible.
                try (OutputStream output = getContentResolver().openOutputStream(fileUri)) {
                    if (output == null) {
                        throw new IllegalStateException("Android could not write the PDF.");
                    }
                    output.write(bytes);
                }
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(fileUri, ready, null, null);
                // The toast must be shown from the UI thread, while this method returns its result
                // straight to the calling script.
                runOnUiThread(
                    () -> Toast.makeText(
                        MainActivity.this,
                        "PDF saved to Downloads/Transit",
                        Toast.LENGTH_LONG
                    ).show()
                );
                return fileUri.toString();
            } catch (Exception exception) {
                // Removes an entry that was inserted but not fully written, so a failed save
                // leaves nothing in Downloads.
                if (fileUri != null) {
                    getContentResolver().delete(fileUri, null, null);
                }
                // A null exception message is replaced with a generic one, so the result always
                // has text after ERROR:.
                return "ERROR:" + (
                    exception.getMessage() == null
                        ? "Android could not save the PDF."
                        : exception.getMessage()
                );
            }
        }
    }
}
