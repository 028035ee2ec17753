package net.mivorio.dev260045.app439106;

/**
 * A load that a screen asked of the cache service while it was not bound; the screen drops it
 * when the service disconnects, so it is never replayed against a later connection.
 */
final class CacheLoader {
}
