/*
 * Registers the app-wide services once per process. It first stores the context, then builds one
 * DBContentProviderSupport over SecContentProvider.ENTITIES and hands it to the processors that
 * write to the database. It registers every processor, the HTTP data source and the error handler
 * with XCoreHelper, and last it initialises the global image loader.
 */
package com.epam.sec;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.XCoreHelper;
import by.istin.android.xcore.provider.DBContentProviderSupport;
import by.istin.android.xcore.provider.IDBContentProviderSupport;

import com.epam.sec.error.CustomErrorHandler;
import com.epam.sec.processor.CommentsProcessor;
import com.epam.sec.processor.CommentsUpdateProcessor;
import com.epam.sec.processor.DayEventsProcessor;
import com.epam.sec.processor.DaysProcessor;
import com.epam.sec.processor.EventLikeCountProcessor;
import com.epam.sec.processor.EventProcessor;
import com.epam.sec.processor.EventsProcessor;
import com.epam.sec.processor.FavoriteEventChangeProcessor;
import com.epam.sec.processor.LikeEventProcessor;
import com.epam.sec.processor.LocationsProcessor;
import com.epam.sec.processor.LoginProcessor;
import com.epam.sec.processor.MaterialsProcessor;
import com.epam.sec.processor.PresenterLikeCountProcessor;
import com.epam.sec.processor.PresenterProcessor;
import com.epam.sec.processor.PresentersProcessor;
import com.epam.sec.processor.RatingProcessor;
import com.epam.sec.processor.TagsProcessor;
import com.epam.sec.processor.UserInfoProcessor;
import com.epam.sec.provider.SecContentProvider;
import com.epam.sec.ssl.CustomHttpAndroidDataSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * Sets up what the rest of the app looks up: the context holder, the xcore app services (every
 * processor under its key, the HTTP data source, the error handler) and the image loader.
 */
public class Application extends android.app.Application {

    /**
     * Common image options without placeholders; screens clone them and add their own.
     */
    public static final DisplayImageOptions BITMAP_DISPLAYER_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    /**
     * Android runs this before it creates any activity, service or receiver of the process, so
     * everything registered here is in place before a screen or the sync service uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // First: several classes read the context in static initialisers.
        ContextHolder.getInstance().setContext(this);

        XCoreHelper xCoreHelper = XCoreHelper.get(this);
        // The one support instance is shared by all processors built with it, so they all work
        // against the same entity list; the processors built without arguments do not receive it.
        IDBContentProviderSupport support = new DBContentProviderSupport(this, SecContentProvider.ENTITIES);
        xCoreHelper.registerAppService(new LoginProcessor());
        xCoreHelper.registerAppService(new UserInfoProcessor());
        xCoreHelper.registerAppService(new CommentsProcessor(support));
        xCoreHelper.registerAppService(new CommentsUpdateProcessor());
        xCoreHelper.registerAppService(new EventProcessor(support));
        xCoreHelper.registerAppService(new MaterialsProcessor(support));
        xCoreHelper.registerAppService(new EventsProcessor(support));
        xCoreHelper.registerAppService(new PresentersProcessor(support));
        xCoreHelper.registerAppService(new PresenterProcessor(support));
        xCoreHelper.registerAppService(new RatingProcessor());
        xCoreHelper.registerAppService(new EventLikeCountProcessor());
        xCoreHelper.registerAppService(new PresenterLikeCountProcessor());
        xCoreHelper.registerAppService(new FavoriteEventChangeProcessor());
        xCoreHelper.registerAppService(new LikeEventProcessor());
        xCoreHelper.registerAppService(new TagsProcessor());
        xCoreHelper.registerAppService(new DaysProcessor(support));
        xCoreHelper.registerAppService(new DayEventsProcessor(support));
        xCoreHelper.registerAppService(new LocationsProcessor(support));
        // The data source and the error handler are registered the same way as the processors,
        // through the same helper.
        xCoreHelper.registerAppService(new CustomHttpAndroidDataSource());
        // The no-connection text is read from resources once here and handed to the handler as a
        // plain string.
        xCoreHelper.registerAppService(new CustomErrorHandler(getString(R.string.no_connection)));

        // Universal Image Loader must be initialised before any display call. Making
        // BITMAP_DISPLAYER_OPTIONS the default gives memory and disk caching to calls that pass no
        // options of their own.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(BITMAP_DISPLAYER_OPTIONS)
                .build());
    }
}
