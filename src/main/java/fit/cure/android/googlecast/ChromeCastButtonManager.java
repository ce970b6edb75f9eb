package fit.cure.android.googlecast;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.cast.framework.CastButtonFactory;

/**
 * The Cast button: a media route button that the Cast framework sets up with the app's receiver,
 * so a tap lists the Cast devices nearby and starts a session on the one picked.
 */
public class ChromeCastButtonManager extends SimpleViewManager<MediaRouteButton> {
    public static final String REACT_CLASS = "ChromeCastButton";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected MediaRouteButton createViewInstance(@NonNull ThemedReactContext context) {
        MediaRouteButton button = new MediaRouteButton(context);
        CastButtonFactory.setUpMediaRouteButton(context, button);
        return button;
    }
}
