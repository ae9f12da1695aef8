/*
 * Declares three ApiOperation constants, each built from a name and 1L, and gathers them into zzd
 * in declaration order zza, zzb, zzc.
 */
package com.google.android.gms.internal.identity_credentials;

import api.ApiOperation;

/** API operations of the identity credentials client. */
public final class zze {
  public static final ApiOperation zza = new ApiOperation("GET_CREDENTIAL", 1L);

  public static final ApiOperation zzb = new ApiOperation("CREDENTIAL_REGISTRY", 1L);

  public static final ApiOperation zzc = new ApiOperation("CLEAR_REGISTRY", 1L);

  public static final ApiOperation[] zzd = {
    zze.zza,
    zze.zzb,
    zze.zzc,
  };
}
