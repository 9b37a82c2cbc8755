package src.tools;

/**
 * Class to hold and retrieve data fields for constant genomic attributes
 * Use them carefully since the data is static and will not be updated automatically
 */
public class GenomicConstants {
	
   // mouse mm8 chromosomes lenght
   static final int[] _CHR_LENGHT_MM8 = {197069962,181976762,159872112,155029701,152003063,149525685,145134094,
	   132085098,124000669,129959148,121798632,120463159,120614378,123978870,103492577,98252459,95177420,
	   90736837,61321190,165556469,16029404,16299};
}
