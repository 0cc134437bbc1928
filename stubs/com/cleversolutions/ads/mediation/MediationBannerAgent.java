// Stand-in for the mediation host's banner agent: the size the host asks for and the view it shows.
package com.cleversolutions.ads.mediation;

import android.graphics.Point;
import android.view.View;
import com.cleversolutions.ads.android.AdSize;
import com.cleversolutions.basement.CASHandler;
import kotlin.Unit;

public abstract class MediationBannerAgent extends MediationAgent {
    public AdSize size;
    public AdSize loadedSize;
    public int loadedSizeIndex = -1;

    public abstract View getView();

    public boolean validateSize() {
        return size != null && size.getWidth() > 0 && size.getHeight() > 0;
    }

    /** The largest candidate that fits inside size, kept in loadedSize; -1 when none fits. */
    public int findClosestSize(Point[] candidates) {
        loadedSizeIndex = -1;
        for (int i = 0; i < candidates.length; i++) {
            Point p = candidates[i];
            if (p.x <= size.getWidth() && p.y <= size.getHeight() && (loadedSizeIndex < 0
                    || p.x * p.y > loadedSize.getWidth() * loadedSize.getHeight())) {
                loadedSize = new AdSize(p.x, p.y, false);
                loadedSizeIndex = i;
            }
        }
        return loadedSizeIndex;
    }

    public void destroyMainThread(Object target) {
        if (target != null) CASHandler.INSTANCE.main(0L, () -> {
            onDestroyMainThread(target);
            return Unit.INSTANCE;
        });
    }

    public void onDestroyMainThread(Object target) {
    }
}
