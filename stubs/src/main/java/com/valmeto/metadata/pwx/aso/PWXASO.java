// Stand-in for the platform's PWX source kind.
package com.valmeto.metadata.pwx.aso;

public class PWXASO {
}
