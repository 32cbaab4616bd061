package alpha.sticker.maker;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Host stand-in for the system's search service behind SearchManager.getSearchableInfo, which
 * Robolectric answers with null: the activity's android.app.searchable meta-data, read from the
 * manifest by SearchableInfo's own parser, as the system reads it. Registered for every run under
 * the host in robolectric.properties.
 */
@Implements(SearchManager.class)
public class ShadowSearchables {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo activity = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlResourceParser xml = activity.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
            if (xml == null) {
                return null;
            }
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, component));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
