// Stand-in for MuPDF's viewer class com.artifex.mupdf.viewer.SearchTask (not served here): searches the
// document page by page on a worker thread from the given page in the given direction and reports
// the first page with hits on the main thread.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import pdfcore.Document;

public abstract class SearchTask {
  private final Document mCore;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private Thread mThread;

  public SearchTask(Context context, Document core) {
    mCore = core;
  }

  protected abstract void onTextFound(SearchTaskResult result);

  public void stop() {
    if (mThread != null) {
      mThread.interrupt();
      mThread = null;
    }
  }

  public void go(final String text, final int direction, int displayPage, int searchPage) {
    if (mCore == null) {
      return;
    }
    stop();
    final int startIndex = searchPage == -1 ? displayPage : searchPage + direction;
    final Thread thread = new Thread(() -> {
      final Thread worker = Thread.currentThread();
      for (int index = startIndex; 0 <= index && index < mCore.countPages(); index += direction) {
        if (worker.isInterrupted()) {
          return;
        }
        RectF[] hits = mCore.searchPage(index, text);
        if (hits.length > 0) {
          SearchTaskResult result = new SearchTaskResult(text, index, hits);
          mHandler.post(() -> {
            if (mThread == worker) {
              mThread = null;
              onTextFound(result);
            }
          });
          return;
        }
      }
    });
    mThread = thread;
    thread.start();
  }
}
