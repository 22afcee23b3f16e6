/*
 * Injects a script into a WebView that repeatedly tries to start playback of a JW Player instance
 * and of every video element, including those inside iframes whose documents can be read. The
 * script runs a pass every 500 ms, up to 60 passes (about 30 seconds), so players that load late
 * are still reached. It sets flags on the window, players and videos, so a second injection or a
 * later pass does not restart them. A video whose play promise rejects is retried muted.
 */
package com.prirono.bio2.core;

import android.webkit.WebView;

public final class WebViewJwPlayerAutoplay {
    /**
     * Errors are swallowed at each level, so one failing frame, player or video does not stop the
     * scan of the rest; frames whose contentDocument cannot be read are skipped.
     */
    private static final String SCRIPT = "(function(){"
            + " if(window.__prironoAutoplayInstalled)return;"
            + " window.__prironoAutoplayInstalled=true;"
            + " var attempts=0;"
            + " function playVideo(video){"
            + "  if(video.__prironoAutoplayStarted)return;"
            + "  video.autoplay=true;video.setAttribute('autoplay','');video.setAttribute('playsinline','');"
            + "  function mutedFallback(){"
            + "   if(video.__prironoAutoplayStarted)return;"
            + "   video.muted=true;"
            + "   try{var retry=video.play();if(retry&&retry.then)retry.then(function(){video.__prironoAutoplayStarted=true;}).catch(function(){});}catch(e){}"
            + "  }"
            + "  try{"
            + "   var result=video.play();"
            + "   if(result&&result.then)result.then(function(){video.__prironoAutoplayStarted=true;}).catch(mutedFallback);"
            + "   else if(!video.paused)video.__prironoAutoplayStarted=true;"
            + "  }catch(e){mutedFallback();}"
            + " }"
            + " function visit(doc){"
            + "  try{"
            + "   var win=doc.defaultView;"
            + "   if(win&&win.jwplayer){"
            + "    try{"
            + "     var player=win.jwplayer();"
            + "     if(player&&!player.__prironoAutoplayStarted){"
            + "      var state=player.getState?player.getState():'';"
            + "      if(state==='playing')player.__prironoAutoplayStarted=true;"
            + "      else{"
            + "       var promise=player.play(true);"
            + "       if(promise&&promise.catch)promise.catch(function(){});"
            + "      }"
            + "     }"
            + "    }catch(e){}"
            + "   }"
            + "   var videos=doc.getElementsByTagName('video');"
            + "   for(var i=0;i<videos.length;i++)playVideo(videos[i]);"
            + "   var frames=doc.getElementsByTagName('iframe');"
            + "   for(var j=0;j<frames.length;j++){"
            + "    try{if(frames[j].contentDocument)visit(frames[j].contentDocument);}catch(e){}"
            + "   }"
            + "  }catch(e){}"
            + " }"
            + " function start(){visit(document);if(++attempts<60)setTimeout(start,500);}"
            + " start();"
            + "})();";

    private WebViewJwPlayerAutoplay() {
    }

    /**
     * A null view is ignored and the script's result is discarded; repeat calls on the same page
     * return early because of the window flag.
     */
    public static void start(WebView view) {
        if (view == null) {
            return;
        }
        view.evaluateJavascript(SCRIPT, null);
    }
}
