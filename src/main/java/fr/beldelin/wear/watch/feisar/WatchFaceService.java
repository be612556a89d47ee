/*
 * Supplies the watch engine. onCreateEngine returns a FeisarEngine, whose createPainter builds the
 * WatchFacePainterWear from the engine's mPathGiver and mConfig. It then registers each of the
 * painter's touch areas with the engine.
 */
package fr.beldelin.wear.watch.feisar;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.frameworkwear.service.AbstractWatchFaceService;

/**
 * The watch face
 */
public class WatchFaceService extends AbstractWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new FeisarEngine();
    }

    private class FeisarEngine extends AbstractEngine {
        /**
         * Builds the painter and registers its areas, the complications in the order of their ids
         */
        @Override
        protected AbstractWatchFacePainter createPainter() {
            WatchFacePainterWear painter = new WatchFacePainterWear(WatchFaceService.this, this, mPathGiver, mConfig);
            // Widget, shortcut and locker areas each go through their own registration method,
            // while the toggle and both battery areas use the generic addInteractiveArea.
            addWidgetInteractiveArea(painter.mWidgetLeft);
            addWidgetInteractiveArea(painter.mWidgetCenter);
            addWidgetInteractiveArea(painter.mWidgetRight);
            addShortcutInteractiveArea(painter.mShortcutTLeft);
            addShortcutInteractiveArea(painter.mShortcutTRight);
            addShortcutInteractiveArea(painter.mShortcutBLeft);
            addShortcutInteractiveArea(painter.mShortcutBRight);
            addLocker(painter.mLocker);
            addInteractiveArea(painter.mToggle);
            addInteractiveArea(painter.mWBatteryWatch);
            addInteractiveArea(painter.mWBatteryMobile);
            return painter;
        }
    }
}
