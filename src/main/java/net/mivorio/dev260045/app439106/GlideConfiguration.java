/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when it decodes images and
 * registers no extra components.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions( Context context, GlideBuilder builder )
	{
		builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
	}

	@Override
	public final void registerComponents( Context context, Glide glide )
	{
	}
}
