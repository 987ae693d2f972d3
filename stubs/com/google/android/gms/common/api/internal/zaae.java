// Stand-in for Play services' internal class zaae: the files use it only as a parameter type.
package com.google.android.gms.common.api.internal;

public class zaae {
}
