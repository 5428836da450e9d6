package com.apple.fashion.persistence;

/**
 * An Interface to implement on database entities which wish do
 * their own setup after having been hydrated.
 */
public interface PostConstruct
{
    /**
     * ModelObjectCache.put checks this; returning false skips both injection and postConstruct.
     */
    public abstract boolean shouldPostConstruct();

    /**
     * Called after dependencies have been injected into the entity.
     */
    public abstract void postConstruct();
}
