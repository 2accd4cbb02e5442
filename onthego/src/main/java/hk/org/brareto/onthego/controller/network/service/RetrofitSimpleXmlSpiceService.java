package hk.org.brareto.onthego.controller.network.service;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.retrofit.RetrofitSpiceService;

import retrofit.converter.Converter;
import retrofit.converter.SimpleXMLConverter;

import unnamed.DatabaseObjectPersister;
import unnamed.FileObjectPersister;
import unnamed.SpiceCacheManager;

/**
 * Base for Retrofit spice services whose default converter is SimpleXML.
 */
public abstract class RetrofitSimpleXmlSpiceService extends RetrofitSpiceService {
    @Override
    public SpiceCacheManager createCacheManager(Application application) throws CacheCreationException {
        SpiceCacheManager spiceCacheManager = new SpiceCacheManager();
        // Cached results can go to both a file persister and a database persister; the order they
        // are added sets which is asked first.
        spiceCacheManager.addPersister(new FileObjectPersister(application));
        spiceCacheManager.addPersister(new DatabaseObjectPersister(application));
        return spiceCacheManager;
    }

    @Override
    public Converter createConverter() {
        // Subclasses that mix formats replace this with their own converter on the adapter
        // builder.
        return new SimpleXMLConverter();
    }
}
