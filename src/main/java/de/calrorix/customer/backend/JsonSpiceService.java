/*
 * Robospice service that runs requests through a Spring RestTemplate able to handle JSON
 * (including Joda time types), form data and plain strings. It caches results through a
 * Jackson-based persister and takes its worker thread count from NetworkThreadManager.
 */
package de.calrorix.customer.backend;

import android.app.Application;

import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson2.Jackson2ObjectPersisterFactory;

import de.calrorix.customer.NetworkThreadManager;

import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * A {@link SpringAndroidSpiceService} class that configures the Jackson json library
 */
public class JsonSpiceService extends SpringAndroidSpiceService {

	/**
	 * If the persister cannot be created, the exception is swallowed and the CacheManager is
	 * returned without any persister.
	 */
	@Override
	public CacheManager createCacheManager(Application application) {
		CacheManager cacheManager = new CacheManager();

		try {
			// add persisters to the cache manager
			Jackson2ObjectPersisterFactory jacksonObjectPersisterFactory = new Jackson2ObjectPersisterFactory(application);
			cacheManager.addPersister(jacksonObjectPersisterFactory);
		} catch (CacheCreationException e) {
		}

		return cacheManager;
	}

	@Override
	public RestTemplate createRestTemplate() {
		RestTemplate restTemplate = new RestTemplate();

		// configure the converters we need
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // The new converters are appended after the RestTemplate defaults. RestTemplate uses the
        // first converter that can handle a type, so the added ones serve only types the defaults
        // cannot.
        List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();
        listHttpMessageConverters.add(jsonConverter);
        listHttpMessageConverters.add(formHttpMessageConverter);
        listHttpMessageConverters.add(stringHttpMessageConverter);
        restTemplate.setMessageConverters(listHttpMessageConverters);

        // activate jackson data mapper for joda java implementation
        jsonConverter.getObjectMapper().registerModule(new JodaModule());

		return restTemplate;
	}

    @Override
    public int getThreadCount() {
        // The thread count is delegated to the NetworkThreadManager singleton, so it is set in one
        // place for the app.
        return NetworkThreadManager.getInstance().getThreadCount();
    }
}
