/*
 * Shows a website container in a WebView, either from a zip archive cached by the container's
 * linked file or from a remote URL. bind stores the container and setupViews creates and
 * configures the WebView; both must precede loadWebsite, whose field reads throw while unset.
 * loadWebsite runs on appear, on disappear and on each "state" change of the linked file, which
 * this view listens to only from a visible load until the next loadWebsite call. onStateChanged
 * keeps the WebView sized to computeBounds.
 */
package app.template;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import app.core.Command;
import container.Container;
import app.core.AppUtils;
import kotlin.io.FilesKt;
import app.overlay.BaseView;
import app.overlay.FrameParams;
import app.overlay.LayoutPass;
import app.project.PropertyNode;
import kotlin.text.StringsKt;
import app.overlay.ViewFactory;

import com.alsator.template.valueObjects.ContainerFile;
import com.alsator.template.valueObjects.ContainerWebsite;

import java.beans.PropertyChangeEvent;
import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class WebsiteView extends TemplatePageView {
   public ContainerWebsite websiteContainer;
   public WebView viewWeb;
   /**
    * Set only in the remote url branch; nothing in this class clears it.
    */
   public boolean urlLoaded;

   @Override
   public final boolean usesScrollView() {
      return false;
   }

   @Override
   public final boolean hasScrollView() {
      return true;
   }

   @Override
   public final void onDisappear() {
      super.onDisappear();
      this.loadWebsite();
   }

   @Override
   public final void onAppear() {
      super.onAppear();
      this.loadWebsite();
   }

   /**
    * Order matters: the listener is removed first, then the cancel command runs, and a visible
    * page either stops here or reloads and registers the listener again. Repeated calls therefore
    * leave at most one registration from this view.
    */
   public final void loadWebsite() {
      ContainerWebsite container = this.websiteContainer;
      if (container == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
         throw null;
      }
      PropertyNode observed = container.file;
      if (observed != null) {
         observed.removeListener(this);
      }

      container = this.websiteContainer;
      if (container == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
         throw null;
      }
      ContainerFile linked = container.file;
      if (linked != null) {
         Command cancelCommand = linked.cancelCommand;
         if (cancelCommand != null) {
            cancelCommand.execute(null, false);
         }
      }

      // A hidden page stops here, after the listener was removed and before it could be added
      // again, so no listener from this view stays registered while hidden.
      if (!this.getVisible()) {
         WebView webView = this.viewWeb;
         if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
            throw null;
         }
         webView.stopLoading();
         return;
      }

      // Returns before the refresh command runs and before the listener is registered, so a loaded
      // remote URL is never refreshed.
      if (this.urlLoaded) {
         return;
      }

      ContainerWebsite website = this.websiteContainer;
      if (website == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
         throw null;
      }
      // With a linked file the cached zip is used; only without one does the remote url branch
      // run.
      ContainerFile linkedContainer = website.file;
      if (linkedContainer != null) {
         // If the cache file is not there yet nothing is loaded now; a later "state" change from
         // the file calls loadWebsite again through the listener added below.
         Command refreshCommand = linkedContainer.refreshCommand;
         if (refreshCommand != null) {
            refreshCommand.execute(null, false);
         }

         container = this.websiteContainer;
         if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
            throw null;
         }
         PropertyNode listened = container.file;
         if (listened != null) {
            listened.addListener(this);
         }

         container = this.websiteContainer;
         if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
            throw null;
         }
         ContainerFile containerFile = container.file;
         if (containerFile != null) {
            File cacheFile = containerFile.cacheFile;
            if (cacheFile != null && cacheFile.exists()) {
               // Extracts into a shares subdirectory named after the cache file without its
               // extension, e.g. site.zip goes to site; an existing directory is reused without
               // extracting again, and a failed extraction returns before loading while the
               // listener stays registered.
               File directory = new File(AppUtils.getDirectoryShares(), FilesKt.getNameWithoutExtension(cacheFile));
               if (!directory.exists()) {
                  Context context = this.getContext();
                  Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                  if (!AppUtils.extractZip(context, cacheFile, directory)) {
                     return;
                  }
               }

               container = this.websiteContainer;
               if (container == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
                  throw null;
               }
               // The start file name is trimmed, and a missing or blank name falls back to
               // index.html, e.g. " start.html " becomes start.html and "  " becomes index.html.
               String startFileName = container.getValue("ZipStartFileName");
               if (startFileName != null) {
                  startFileName = StringsKt.trim((CharSequence) startFileName).toString();
               }

               String fileName = startFileName == null || startFileName.length() == 0 ? "index.html" : startFileName;
               // The file is served through the app's FileProvider with authority package name
               // plus ".provider"; FileProvider throws IllegalArgumentException when the file lies
               // outside its configured paths.
               String url = FileProvider.getUriForFile(this.getContext(),
                       ViewFactory.concat(this.getContext().getApplicationContext().getPackageName(), ".provider"),
                       new File(directory, fileName)).toString();
               Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
               WebView webView = this.viewWeb;
               if (webView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                  throw null;
               }
               webView.loadUrl(url);
            }
         }
      } else {
         // A null url loads nothing and leaves urlLoaded false, so the next call tries again.
         String url = website.url;
         if (url != null) {
            this.urlLoaded = true;
            WebView webView = this.viewWeb;
            if (webView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
               throw null;
            }
            webView.loadUrl(url);
         }
      }
   }

   @Override
   public final void propertyChange(PropertyChangeEvent event) {
      Object source = event != null ? event.getSource() : null;
      ContainerWebsite container = this.websiteContainer;
      if (container == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_websiteContainer");
         throw null;
      }
      if (source == container.file) {
         Intrinsics.checkNotNull(event);
         if (Intrinsics.areEqual(event.getPropertyName(), "state")) {
            this.loadWebsite();
         }
      }
   }

   @Override
   public final void bind(Object content) {
      super.bind(content);
      this.websiteContainer = (ContainerWebsite)content;
   }

   @Override
   public final void setupViews() {
      super.setupViews();
      // Initial scale 1 with overview mode and a wide viewport lets pages zoom out to the view's
      // width; JavaScript and DOM storage are enabled, and a plain WebViewClient keeps link
      // navigation inside this WebView instead of handing it to another app.
      WebView webView = new WebView(this.getContext());
      this.viewWeb = webView;
      this.addView(webView);
      webView = this.viewWeb;
      if (webView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
         throw null;
      } else {
         webView.setInitialScale(1);
         WebView view = this.viewWeb;
         if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
            throw null;
         } else {
            view.getSettings().setLoadWithOverviewMode(true);
            view = this.viewWeb;
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
               throw null;
            } else {
               view.getSettings().setUseWideViewPort(true);
               view = this.viewWeb;
               if (view == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                  throw null;
               } else {
                  view.getSettings().setBuiltInZoomControls(true);
                  view = this.viewWeb;
                  if (view == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                     throw null;
                  } else {
                     view.getSettings().setJavaScriptEnabled(true);
                     view = this.viewWeb;
                     if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                        throw null;
                     } else {
                        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        view = this.viewWeb;
                        if (view == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                           throw null;
                        } else {
                           view.getSettings().setDomStorageEnabled(true);
                           view = this.viewWeb;
                           if (view == null) {
                              Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
                              throw null;
                           } else {
                              view.setWebViewClient(new WebViewClient());
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public final void onStateChanged(LayoutPass state) {
      super.onStateChanged(state);
      WebView webView = this.viewWeb;
      if (webView != null) {
         BaseView.setViewFrame(webView, this.computeBounds());
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("_viewWeb");
         throw null;
      }
   }

   public WebsiteView(Container container, FrameParams frameParams, Context ctx) {
      super(container, frameParams, ctx);
   }
}
