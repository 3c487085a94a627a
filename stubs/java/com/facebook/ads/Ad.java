// Stand-in for an Audience Network ad, as listeners receive it.
package com.facebook.ads;

public interface Ad {
}
