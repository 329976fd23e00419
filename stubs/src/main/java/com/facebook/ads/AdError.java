// Stand-in for Meta Audience Network's AdError: loads here always give a blank ad, so none is made.
package com.facebook.ads;

public class AdError {
}
