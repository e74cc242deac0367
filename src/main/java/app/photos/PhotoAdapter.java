/*
 * Shows a list of PendingItem photos in a RecyclerView, one full-width image per row, and opens
 * PaletteActivity for the tapped photo. The adapter keeps the very list object passed to its
 * constructor, so whoever owns that list must call the notify methods after changing it. Each bind
 * sizes the row from the photo's dimensions, paints a placeholder background from the photo's
 * color string, then loads a width-adjusted URL with Glide. The inner holder reads the same list
 * and context by adapter position when clicked.
 */
package app.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.palette.model.PendingItem;

import cyralin.palette.R;
import cyralin.palette.palette.PaletteActivity;

import app.palette.util.PaletteUtils;

import com.bumptech.glide.Glide;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {
    private List<PendingItem> photos;

    private Context context;

    public PhotoAdapter(Context context, List<PendingItem> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        PendingItem photo = photos.get(position);
        // Row height keeps the photo's aspect ratio at screen width, in integer math: a 1080 px
        // wide screen and a 4000x3000 photo give 1080*3000/4000 = 810 px.
        holder.thumbnail.getLayoutParams().height = context.getResources().getDisplayMetrics().widthPixels * photo.getHeight() / photo.getWidth();
        try {
            holder.thumbnail.setBackgroundColor(Color.parseColor(photo.getColor()));
        } catch (IllegalArgumentException e) {
            holder.thumbnail.setBackgroundColor(ContextCompat.getColor(context, R.color.row_image_bg_default));
            e.printStackTrace();
        }
        // The substring "&w=1080&" is swapped for the width PaletteUtils derives from the screen
        // width; a URL without that substring loads unchanged.
        Glide.with(context).load(photo.getUrl().replace("&w=1080&", "&w=" + PaletteUtils.getImageWidth(context.getResources().getDisplayMetrics().widthPixels) + "&")).thumbnail(0.5f).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(holder.thumbnail);
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        return new PhotoHolder(v);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;

        public PhotoHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setOnClickListener(this);
        }


        /**
         * Each extra is read from the list entry at the current adapter position, and the Activity
         * cast after startActivity requires the adapter to be built with an Activity context.
         */
        @Override
        public void onClick(View v) {
            PaletteUtils.logCustomEvent(context, "onclick_photo_from_beautiful_tab", "PopularFragment");

            PaletteUtils.setPendingIndex(getAdapterPosition());

            Intent intent = new Intent(context, PaletteActivity.class);
            intent.putExtra("from", PaletteUtils.REQUEST_CODE_103);
            intent.putExtra("id", photos.get(getAdapterPosition()).getId());
            intent.putExtra("url", photos.get(getAdapterPosition()).getUrl());
            intent.putExtra("createdAt", photos.get(getAdapterPosition()).getCreatedAt());
            intent.putExtra("color", photos.get(getAdapterPosition()).getColor());
            intent.putExtra("author", photos.get(getAdapterPosition()).getAuthor());
            intent.putExtra("authorPage", photos.get(getAdapterPosition()).getAuthorPage());
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
        }
    }
}
