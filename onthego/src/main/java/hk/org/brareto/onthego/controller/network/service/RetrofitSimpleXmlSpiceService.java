/*
 * Base spice service that caches request results and parses responses as XML by default.
 */
package hk.org.brareto.onthego.controller.network.service;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.retrofit.RetrofitSpiceService;

import retrofit.converter.Converter;
import retrofit.converter.SimpleXMLConverter;

import unnamed.DatabaseObjectPersister;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;
import com.octo.android.robospice.persistence.CacheManager;

public abstract class RetrofitSimpleXmlSpiceService extends RetrofitSpiceService {
    /**
     * Order matters: CacheManager hands each class to the first persister that accepts it.
     * InFileStringObjectPersister takes only String, so other types fall through to
     * DatabaseObjectPersister.
     */
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager spiceCacheManager = new CacheManager();
        spiceCacheManager.addPersister(new InFileStringObjectPersister(application));
        spiceCacheManager.addPersister(new DatabaseObjectPersister(application));
        return spiceCacheManager;
    }

    /**
     * Default converter; AppApiSpiceService replaces it on its own builder.
     */
    @Override
    public Converter createConverter() {
        return new SimpleXMLConverter();
    }
}
