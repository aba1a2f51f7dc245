// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public class yv2 {
    public ur4 zzc = ur4.c();
}
