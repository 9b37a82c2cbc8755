/*
 * Command-line tool that reads its options, then streams the named file and prints the trimmed
 * second line of each four-line record to standard output; read errors are printed as stack
 * traces.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AdapterScanner {

    private int _minAdapterLength=1;
    private String _adapter=null;
    private String _fastaFileName=null;


    public static void main(String args[]) {
        AdapterScanner as=new AdapterScanner();
        as.init(args);
    }

    private void init(String args[]) {
        // Fewer than three arguments, or -h as the second one, prints the usage text and exits
        // with status 0.
        if (args.length<3||args[1].equals("-h")) {
            System.out.println("BLA");
            System.exit(0);
        }
        for (int i=0;i<args.length;i++) {
            if (args[i].equals("-fastaFile")) {
                _fastaFileName=args[i+1];
            } else
            if (args[i].equals("-adapter")) {
                // A minimum length may follow a colon: ACGTAC:2 is raised to 3 and ACGTAC:9
                // lowered to 6; with no colon the full adapter length is used.
                _adapter=args[i+1].split(":")[0];
                if (args[i+1].split(":").length>1) {
                    _minAdapterLength=Integer.parseInt(args[i+1].split(":")[1]);
                    if (_minAdapterLength<3) {
                        _minAdapterLength=3;
                    } else
                    if (_minAdapterLength>_adapter.length()) {
                        _minAdapterLength=_adapter.length();
                    }
                } else {
                    _minAdapterLength=_adapter.length();
                }
            }
        }

        try {
                BufferedReader br = new BufferedReader( new FileReader(_fastaFileName) );
                String line=null;
                int counter=0;
                int n=0;
                // prints the second line of every four-line record
                while ((line=br.readLine())!=null) {
                    // n runs 0 to 3 within each record; setting it to -1 at the fourth line lets
                    // the increment start the next record at 0.
                    if (n==1) {
                        System.out.println(line.trim());
                    } else
                    if (n==3) {
                        n=-1;
                    }
                    n++;
                }
                br.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
    }


}
