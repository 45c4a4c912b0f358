/*
 * Abstract key for a stored result, built around its MDX text. Subclasses supply the text, its
 * size, a memory estimate and the conversion to cache info, while getHash() derives a checksum
 * from the text.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.iccube.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResultStoreReferenceKey
{
    public abstract long sizeOf();

    /**
     * CRC32 over the UTF-8 bytes gives an unsigned 32-bit value, so the string is a decimal of at
     * most ten digits with no sign. Equal MDX text always gives the same hash.
     */
    public String getHash()
    {
        String mdx = getMdx();

        CRC32 crc32 = new CRC32();
        crc32.update(mdx.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc32.getValue());
    }

    public abstract String getMdx();

    public abstract int getMdxSize();

    @Nullable
    public abstract OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey key);
}
