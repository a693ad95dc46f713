package co.garlador.garlador;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.widget.ImageView;

import java.io.File;

/**
 * A view that plays frames one after another, looping, like an animated GIF.
 */
@Keep
public class GifImageView extends ImageView {
    private final AnimationDrawable animation = new AnimationDrawable();

    public GifImageView(Context context) {
        super(context);
        animation.setOneShot(false);
        setImageDrawable(animation);
    }

    /**
     * Adds the image in the file as the next frame, shown for delayMs, and plays the frames.
     */
    public void addFrame(File frame, int delayMs) {
        animation.addFrame(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(frame.getPath())), delayMs);
        animation.start();
    }
}
