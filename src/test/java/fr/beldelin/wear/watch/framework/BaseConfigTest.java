/*
 * Checks the two-way mapping between widget types and list positions in the widget table,
 * including how positions outside the table are handled.
 */
package fr.beldelin.wear.watch.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseConfigTest {

    @Test
    public void widgetTableMapsTypesToPositionsAndBack() {
        // Every position from 0 to 12 must survive a round trip: from position to type, then from
        // that type back to the same position.
        for (int position = 0; position < BaseConfig.getWidgetsCount(); position++) {
            assertEquals(position, BaseConfig.getWidgetIndex(BaseConfig.getWrappedWidget(position)));
        }
        assertEquals(4, BaseConfig.getWidgetIndex(BaseConfig.WIDGET_TYPE_WATCH));
        assertEquals(BaseConfig.WIDGET_TYPE_WATCH, BaseConfig.getWrappedWidget(4));
        assertEquals(0, BaseConfig.getWidgetIndex(3));
        // Positions past either end, 13 here and -1 below, both fall back to type 7 rather than
        // throwing.
        assertEquals(7, BaseConfig.getWrappedWidget(13));
        assertEquals(7, BaseConfig.getWrappedWidget(-1));
        assertEquals(13, BaseConfig.getWidgetsCount());
    }
}
