/*
 * Top-up screen: a custom keypad builds an amount, which is normalised to two decimals, paid
 * through the Alipay SDK, and then added to the user's balance on the server. Digit, point and
 * delete keys edit a list of characters that is echoed into the input text. Confirm stores the
 * amount in price, creates a new tradeNo and asks AlipayService for an order string. AlipayHandler
 * passes that string to PayTask on a worker thread and gets the pay result back on the main
 * thread. Status 9000 starts changeYue, which chains order lookup, recharge record, balance read
 * and balance write, then closes the screen.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.AlipayResult;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ChonZhiActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tv_cencel;
    private TextView tv_input;
    private TextView tv_return;
    private Button btn_0;
    private Button btn_1;
    private Button btn_2;
    private Button btn_3;
    private Button btn_4;
    private Button btn_5;
    private Button btn_6;
    private Button btn_7;
    private Button btn_8;
    private Button btn_9;
    private Button btn_dian;
    private Button btn_delete;
    private Button btn_queren;
    private AlipayService alipayService;
    private ZhifubaoService zhifubaoService;
    private PurchaseService purchaseService;
    private YuerService yuerService;
    /**
     * Typed characters in order, one per entry. The displayed amount is their concatenation, and
     * delete removes the last entry.
     */
    private ArrayList<String> list=new ArrayList<String>();
    /**
     * Order number of the current payment, set in getAlipayData and read again by changeYue for
     * the order lookup and the recharge record. A later confirm replaces it.
     */
    private String tradeNo;
    /**
     * Amount string with two decimals, such as "8.00". It is set on confirm and used both in the
     * Alipay request and in the balance addition.
     */
    private String price;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chonzhi);
        getSupportActionBar().hide();
        alipayService = ApiUtils.getAlipayService();
        zhifubaoService = ApiUtils.getZhifubaoService();
        purchaseService = ApiUtils.getPurchaseService();
        yuerService = ApiUtils.getYuerService();
        initView();

    }

    /**
     * The keypad keys are all routed to this activity's onClick. Only the cancel text gets its own
     * listener, which just finishes.
     */
    public void initView() {
        tv_cencel = (TextView)findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_0 = (Button)findViewById(R.id.cz_key_0);
        btn_0.setOnClickListener(this);

        btn_1 = (Button)findViewById(R.id.cz_key_1);
        btn_2 = (Button)findViewById(R.id.cz_key_2);
        btn_3 = (Button)findViewById(R.id.cz_key_3);
        btn_4 = (Button)findViewById(R.id.cz_key_4);
        btn_5 = (Button)findViewById(R.id.cz_key_5);
        btn_6 = (Button)findViewById(R.id.cz_key_6);
        btn_7 = (Button)findViewById(R.id.cz_key_7);
        btn_8 = (Button)findViewById(R.id.cz_key_8);
        btn_9 = (Button)findViewById(R.id.cz_key_9);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);

        btn_dian = (Button)findViewById(R.id.cz_key_dian);
        btn_dian.setOnClickListener(this);

        btn_delete = (Button)findViewById(R.id.cz_key_delete);
        btn_delete.setOnClickListener(this);

        btn_queren = (Button)findViewById(R.id.cz_key_queren);
        btn_queren.setOnClickListener(this);

        tv_input = (TextView)findViewById(R.id.cz_tv_input);
        tv_return = (TextView)findViewById(R.id.cz_jiantou);
        tv_return.setOnClickListener(this);
    }



    @Override
    public void onClick(View view) {
        // Keys are told apart by view id. Each digit or point key appends one entry to list and
        // redraws the input from the whole list.
        switch (view.getId()){
            case R.id.cz_key_0:
                list.add("0");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_1:
                list.add("1");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_2:
                list.add("2");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_3:
                list.add("3");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_4:
                list.add("4");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_5:
                list.add("5");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_6:
                list.add("6");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_7:
                list.add("7");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_8:
                list.add("8");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_9:
                list.add("9");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_delete:
                    // An empty list is left unchanged, so repeated deletes do nothing once the
                    // input is cleared.
                    int size = list.size();
                    if(size>0){
                        list.remove(size-1);
                        tv_input.setText(listToString(list));
                    }

                break;
            case R.id.cz_key_dian:
                list.add(".");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_queren:
                String amount = "";
                for(int i=0;i<list.size();i++){
                    amount+=list.get(i);
                }
                String prices = amount;
                // An empty entry, or one that begins with a point, gets a toast, and break leaves
                // the switch before getAlipayData runs.
                if(list.isEmpty() || list.get(0).equals(".")){
                    Toast.makeText(this, "金额格式输入错误！", Toast.LENGTH_SHORT).show();
                    break;
                }
                else if(list.lastIndexOf(".")==-1){
                    prices += ".00";
                }
                else if(list.lastIndexOf(".")==list.size()-3){

                }
                else if(list.lastIndexOf(".")==list.size()-2){
                    prices += "0";
                }
                else{
                    prices = prices.substring(0,list.lastIndexOf(".")+3);
                }
                // price has to be set before getAlipayData, because the request there reads the
                // field.
                price = prices;
                getAlipayData();
                break;
            default:
                break;
        }
    }

    /**
     * Joins entries in list order. An empty list gives an empty string.
     */
    public String listToString(ArrayList<String> items){
        String text="";
        for(int i = 0 ;i < items.size() ;i++){
            text+=items.get(i);
        }
        return text;
    }

    public void getAlipayData() {
        // The subject is the username followed by the recharge word. tradeNo is generated here, so
        // every later step in changeYue uses this same order number.
        final String subject=ActivityCollector.getInstance().getUser_2().getUsername()+"充值";
        tradeNo = getOrderNo();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // On a 2xx reply with body code 200, the data is taken as the order string and
                // posted as message 1, so the payment itself starts from AlipayHandler.
                alipayService.alipay(subject,tradeNo,price).enqueue(new retrofit2.Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(response.isSuccessful()){
                            if(response.body().getCode()==200){
                                String orderString = (String)response.body().getData();
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = orderString;
                                AlipayHandler.sendMessage(msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });

            }
        });
        thread.start();
    }

    /**
     * A Handler built without a looper argument binds to the looper of the thread that constructs
     * the activity. Both message kinds are therefore handled on that thread, where the toasts and
     * further requests are issued.
     */
    Handler AlipayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // Message 1 carries the order string returned by the server.
                    String orderstring = msg.obj.toString();
                    AliPay(orderstring);
                    break;
                case 2:
                    // Message 2 carries the map returned by payV2. Only result status "9000" leads
                    // to changeYue, and every other status shows a failure toast with the
                    // username.
                    AlipayResult alipayResult = new AlipayResult((Map<String,String>)msg.obj);
                    String resultinfo = alipayResult.getResultStatus();
                    if(TextUtils.equals(resultinfo,"9000")){
                        Log.d("AliPay",ActivityCollector.getInstance().getUser_2().getUsername()+"支付完成"+alipayResult);
                        changeYue();
                    }
                    else{
                        Toast.makeText(ChonZhiActivity.this, ActivityCollector.getInstance().getUser_2().getUsername()+"支付失败", Toast.LENGTH_LONG).show();
                        Log.d("AliPay","支付失败"+alipayResult);
                    }
                    break;
            }
        }
    };

    public void AliPay(String orderstring) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment flow returns, so it runs on payThread, and its
                // result map goes back as message 2 for the main-thread handler.
                PayTask alipay = new PayTask(ChonZhiActivity.this);
                Map<String,String> result = alipay.payV2(orderstring,true);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                AlipayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    public void changeYue(){
        // Each step starts only from the previous step's callback, so the server sees lookup,
        // recharge record, balance read and balance write in that order.
        zhifubaoService.selorderNo(tradeNo).enqueue(new retrofit2.Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    // Only a lookup with body code 200 moves on to insert the recharge record for
                    // tradeNo, price and the username.
                    if(response.body().getCode()==200) {
                        Log.d("selorderNo", "查询orderNo成功");
                        purchaseService.insChonzhi(tradeNo,price,ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new retrofit2.Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                // The balance read starts whenever insChonzhi returns an HTTP
                                // response, whatever its code.
                                yuerService.selYuer(ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new retrofit2.Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if(response.isSuccessful()){
                                            if(response.body().getCode()==200){

                                                // Balance and price are parsed as doubles and
                                                // summed. For example, a balance of "10.5" plus a
                                                // price of "2.25" gives 12.75.
                                                Double yuer = Double.valueOf(response.body().getData().toString());
                                                Double price1 = Double.valueOf(price);
                                                //保留两位小数
                                                Double bigyuer = yuer + price1;
                                                // Pattern 0.00 with HALF_UP always gives exactly two
                                                // decimals, which also hides binary error. For
                                                // example, 0.1 + 0.2 is 0.30000000000000004 as a
                                                // double and is sent as "0.30".
                                                DecimalFormat df=new DecimalFormat("0.00");
                                                df.setRoundingMode(RoundingMode.HALF_UP);
                                                System.out.println("+++++++:"+df.format(bigyuer));


                                                // The formatted total replaces the stored balance,
                                                // so the server value becomes the read balance plus
                                                // price.
                                                yuerService.changeYuer(df.format(bigyuer),ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new retrofit2.Callback<Result>() {
                                                    @Override
                                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                                        if(response.isSuccessful()){
                                                            if(response.body().getCode()==200){
                                                                Log.d("AliPay","支付成功");
                                                                // The screen closes 1500 ms after a successful
                                                                // write. This Handler is created inside the callback
                                                                // and posts to that callback thread's looper.
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        finish();
                                                                    }
                                                                },1500);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Result> call, Throwable t) {
                                                        Log.d("AliPay","修改余额失败");
                                                    }
                                                });

                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {
                                        Log.d("AliPay","查询余额失败");
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Log.d("chonzhi","充值订单插入失败");
                            }
                        });

                    }
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Only a failed lookup request shows a toast. Failures later in the chain are only
                // logged.
                Toast.makeText(ChonZhiActivity.this, "支付失败", Toast.LENGTH_LONG).show();
            }
        });


    }
    // timestamp + username from index 7 + fixed "313577" + six-digit random number
    public String getOrderNo(){
        Date date = new Date();
        String tradeNo;
        // Stripping '-' and ':' from the formatted date leaves a 14-digit yyyyMMddHHmmss string.
        String time= new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(date).replace("-","").replace(":","").trim();
        // substring(7) needs a username of at least seven characters. Exactly seven characters
        // contribute an empty part.
        String username=ActivityCollector.getInstance().getUser_2().getUsername().substring(7);
        // random lies between 0 and 999999. Values below 100000 are raised by 100000, so 4321
        // becomes 104321 and the suffix is "313577104321".
        int random = (int)(Math.random()*1000000);
        String suffix = "313577"+random;
        if(random<100000)
        {
            random+=100000;
            String paddedSuffix="313577"+random;
            tradeNo=time+username+paddedSuffix;
        }
        else{
            tradeNo=time+username+suffix;
        }
        return tradeNo;
    }

}
