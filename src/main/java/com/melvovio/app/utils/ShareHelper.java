package com.melvovio.app.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;

import java.lang.ref.WeakReference;

public class ShareHelper {

    /**
     * Shares a post's URL. Given an image URL, the picture is first saved to the media store
     * (hence the storage permission) and shared along.
     */
    public static class ShareTask extends AsyncTask<String, Void, Uri> {

        private final WeakReference<Fragment> fragmentRef;
        private final String url;
        private final DataRecord post;

        /** The view is not needed: the share is built from the URL and the post. */
        public ShareTask(Fragment fragment, String url, View view, DataRecord post) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.url = url;
            this.post = post;
        }

        @Override
        protected Uri doInBackground(String... imageUrls) {
            String imageUrl = imageUrls.length > 0 ? imageUrls[0] : null;
            if (StringUtils.isEmpty(imageUrl)) {
                return null;
            }
            Bitmap bitmap = ImageLoader.fetch(imageUrl, 0, 0);
            if (bitmap == null) {
                return null;
            }
            try {
                String path = MediaStore.Images.Media.insertImage(TCApplication.context.getContentResolver(), bitmap,
                        Uri.parse(imageUrl).getLastPathSegment(), null);
                return path == null ? null : Uri.parse(path);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri imageUri) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            // The subject is the post's text as the screens show it, HTML entities unescaped.
            String postText = post == null ? null : post.getString("PostText");
            if (!StringUtils.isEmpty(postText)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.unescapeHtml(postText));
            }
            if (imageUri == null) {
                intent.setType("text/plain");
            } else {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            fragment.startActivity(Intent.createChooser(intent, null));
        }
    }
}
