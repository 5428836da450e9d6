/*
 * Object cache for OrmLite DAOs. When put stores a new instance that implements PostConstruct and
 * asks for it, the cache injects that instance from the application graph and then runs its setup
 * hook; silentPut stores without either step.
 */
package com.apple.fashion.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache()
    {
        // In ReferenceObjectCache, true selects weak references.
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data)
    {
        T dataFromCache = get(clazz, id);
        // A reference comparison: putting the same instance again skips injection and setup, so
        // they do not repeat for a cached object.
        if (dataFromCache != data)
        {
            super.put(clazz, id, data);

            if (data instanceof PostConstruct)
            {
                if (((PostConstruct) data).shouldPostConstruct())
                {
                    // Injection comes before postConstruct so the setup can use the injected
                    // fields.
                    applicationGraph.inject(data);

                    ((PostConstruct) data).postConstruct();
                }
            }
        }
    }

    public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
    {
        // don't inject dependencies or call postConstruct
        super.put(clazz, id, data);
    }

}
