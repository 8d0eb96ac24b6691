/*
 * Checks form inputs such as voyage names, dates and times, and reports problems through the
 * EditText error. Each EditText check returns whether the text passed, except checkForNull, which
 * returns true when the field is empty; check_departure_arrival_date compares plain date and time
 * strings.
 */
package in.nic.reggie.shiptracker;

import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Validation {

    public Boolean validate_voyage(EditText editText)
    {
        // The trimmed text must be at least four characters and hold no digit: "AB1C" fails on the
        // digit and "ABC" on length. Spaces and punctuation are accepted.
        String input=editText.getText().toString().trim();
        if(input.length()<=3){
            editText.setError("Length too short");
            return false;
        }
        Boolean flag=false;
        for(char c:input.toCharArray()){
            if(Character.isDigit(c)){
                flag=true;
            }
        }
        if(flag){
            editText.setError("Enter Only Characters");
            return false;
        }

        return true;
    }


    public Boolean dateChecker(EditText editText)
    {
        Boolean result=true;
        String dated=editText.getText().toString().trim();
        String[] array=dated.split("-");
        // matches() must fit the whole string, so "5-3-2030" passes the format check while
        // "05/03/2030" does not.
        if(array.length!=3 || !dated.matches("\\d{1,2}-\\d{1,2}-\\d{4}")){
            editText.setError("Enter a valid date: DD-MM-YYYY");
            result=false;
        }
        else{
            System.out.println("day is"+ array[0]);
            System.out.println("month is "+ array[1]);
            System.out.println("year is "+ array[2]);
            Calendar cal= Calendar.getInstance();
            int curr_year=cal.get(Calendar.YEAR);

            if(Integer.parseInt(array[1])>0 && Integer.parseInt(array[1])<13){
                result=true;
            }
            else{
                result=false;
            }

            if(Integer.parseInt(array[2])<curr_year)
            {
                result=false;
            }
            // Setting day 1 of the given month lets getActualMaximum give that month's length. For
            // 29-02-2024 the maximum is 29, so the date passes, while 29-02-2023 has 28 and fails.
            // With a bad month the lenient Calendar rolls over, but result is already false.
            cal.set(Integer.parseInt(array[2]), Integer.parseInt(array[1])-1, 1);
            if(Integer.parseInt(array[0])<=0 || Integer.parseInt(array[0])>cal.getActualMaximum(Calendar.DAY_OF_MONTH)){
                result=false;
            }
            if(result==false){
                editText.setError("Enter a valid date: DD-MM-YYYY");

            }
            else{
                editText.setError(null);
            }
        }

        return result;
    }


    public boolean check_departure_arrival_date(String date_1,String date_2,String time_1,String time_2)
    {
        // Returns true only when the first date is earlier, or the dates match and time_1 is
        // strictly earlier; equal values or any parse failure give false. Example: 10-03-2024
        // 09:00 against 10-03-2024 17:30 gives true.
        SimpleDateFormat sdf1=new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
        Date convertedDate;
        Date convertedDate2;

        try{
            convertedDate=sdf1.parse(date_1);
            convertedDate2=sdf1.parse(date_2);

            if(convertedDate.compareTo(convertedDate2)<0){
                return true;
            }
            else if(convertedDate.compareTo(convertedDate2)==0){
                Date time1=sdf2.parse(time_1);
                Date time2=sdf2.parse(time_2);
                if(time1.compareTo(time2)<0){
                    return true;
                }
            }


        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public boolean checkForNull(EditText editText)
    {
        Boolean result=false;
        // The raw length is used without trimming, so a field holding only spaces does not count
        // as empty.
        if(editText.getText().length()==0){
            editText.setError("Field cannot be null ");
            result=true;
        }
        else{
            editText.setError(null);
            result=false;
        }

        return result;
    }

/*
    this method is used to verify the time
 */
    public boolean timeChecker(EditText editText)
    {
        Boolean result=true;
        String timer=editText.getText().toString().trim();
        String[] time=timer.split(":");
        // One or two digits are accepted on each side, so "7:5" passes, while "24:00" and "12:60"
        // fail the range checks below.
        if(time.length!=2 || !timer.matches("\\d{1,2}:\\d{1,2}")){
            editText.setError("Invalid time format");
            result=false;
        }
        else{
            editText.setError(null);
            String hours=time[0];
            String minutes=time[1];
            if(Integer.parseInt(hours)>23){
                result=false;
            }
            if(Integer.parseInt(minutes)>59){
                result=false;
            }
            if(result==false){
                editText.setError("Invalid time");

            }
            else{
                editText.setError(null);
            }
        }
        return result;
    }
}
