/*
 * Runs checkout for one courseware item, reading the price, a username, the file name, the cover
 * path and the course id from the launching Intent and fixing one order number for the whole
 * screen. Tapping one of two cards sets `flag` to pick the payment route. The Alipay route fetches
 * an order string from the server and hands it to PayTask on a worker thread, and both results
 * come back through AlipayHandler as messages 1 and 2. The balance route checks the balance and
 * whether a payment password exists, then shows a bottom keypad dialog whose digits build up in
 * pwlist; confirming hashes them, verifies them, and calls yuePay. Each successful route disables
 * the buy button, starts DownloadFileService with the file and cover paths, and closes the screen
 * after 1.5 seconds.
 */
package com.example.yanmo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.View.DialogView;
import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.AlipayResult;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DialogManager;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the shared click listener for the two payment cards and the buy button; the
 * keypad keys get their own anonymous listeners in onCreate.
 */
public class DingDanActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout relativeLayout;

    PurchaseService purchaseService;
    AlipayService alipayService;
    YuerService yuerService;
    ZhifubaoService zhifubaoService;
    TextView order_tv;
    Button btn_order;
    CardView cardview1;
    CardView cardview2;


    ImageView yuepay_btn;

    ImageView btn_alipay;

    RelativeLayout relative_pay;
    TextView pay_key_exit;
    private Button btn_key_0;
    private Button btn_key_1;
    private Button btn_key_2;
    private Button btn_key_3;
    private Button btn_key_4;
    private Button btn_key_5;
    private Button btn_key_6;
    private Button btn_key_7;
    private Button btn_key_8;
    private Button btn_key_9;
    private Button btn_key_delete;
    private Button btn_key_queren;
    private Button btn_key_dian;
    TextView pay_text_1;
    TextView pay_text_2;
    TextView pay_text_3;
    TextView pay_text_4;
    TextView pay_text_5;
    TextView pay_text_6;
    private TextView pay_key_tv_1;
    private TextView pay_key_tv_2;
    private TextView pay_key_tv_3;
    private TextView pay_key_tv_4;
    private TextView pay_key_tv_5;
    private TextView pay_key_tv_6;
    /**
     * Built once in onCreate from the pay_key layout and only shown or hidden through
     * DialogManager afterwards, so the keypad views looked up inside it stay valid for the life of
     * the activity.
     */
    private DialogView dialogPasswordView;

    //订单金额
    private String price;
    //用户名
    private String username;
    //课件文件名
    private String kjname;
    /**
     * Cover path passed unchanged to DownloadFileService under the "fmpath" key, next to kjname
     * under "filepath".
     */
    private String fmpath;
    //订单号
    private String tradeNo;
    /**
     * Course id, read from the "courid" extra and sent with both the balance payment and the
     * Alipay order report.
     */
    private String kid;
    /**
     * Derived from kjname by getSubject and sent as the order subject when requesting the Alipay
     * order string.
     */
    private String subject;

    // 定义支付类型（支付宝支付=true，余额支付=false）
    private boolean flag;

    private ArrayList<String> pw = new ArrayList<>();
    /**
     * Digits typed on the keypad, oldest first; the digit handlers keep it at six entries or
     * fewer, and it is cleared only after a successful balance payment.
     */
    private ArrayList<String> pwlist = new ArrayList<>();

    /**
     * Created while the activity is constructed, so it handles messages on the main thread; that
     * lets the worker threads in getAlipayData and AliPay hand results back to code that shows
     * toasts and starts services.
     */
    Handler AlipayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1: //返回数据
                    // Message 1 carries the order string from getAlipayData; AliPay starts a new
                    // thread for the blocking PayTask call instead of running it here on the main
                    // thread.
                    AliPay(msg.obj.toString());
                    break;
                case 2://返回data
                    // Message 2 carries the Map that PayTask.payV2 returned; AlipayResult wraps it
                    // to read the result status.
                    AlipayResult payResult = new AlipayResult((Map<String, String>)msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    System.out.println("++++++:"+resultInfo);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    if (TextUtils.equals(resultInfo, "9000")) {
                        Toast.makeText(DingDanActivity.this, "支付成功", Toast.LENGTH_LONG).show();
                        Log.d("AliPay", "支付成功"+payResult);


                        // Reports the paid order with tradeNo, the course id, the logged-in user's
                        // name from ActivityCollector, the username from the extras, and the
                        // price.
                        zhifubaoService.selorderNoAll(tradeNo, kid, ActivityCollector.getInstance().getUser_2().getUsername(),username,price)
                                .enqueue(new retrofit2.Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        // Only an HTTP success with body code 200 moves on to
                                        // download and close; any other code, and the empty
                                        // onFailure below, leave the screen open without a
                                        // message.
                                        if(response.isSuccessful() && response.body().getCode() == 200){
                                            // Stops a second tap on the buy button from starting
                                            // another payment for an order that has already been
                                            // paid.
                                            btn_order.setClickable(false);

                                            //异步下载具体的课件
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(DingDanActivity.this, DownloadFileService.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("filepath",kjname);
                                                    bundle.putString("fmpath",fmpath);
                                                    intent.putExtras(bundle);
                                                    startService(intent);
                                                };
                                            }).start();

                                            //定时关闭支付界面
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            }, 1500);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {

                                    }
                                });
                    } else {
                        Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_LONG).show();
                        Log.d("AliPay", "支付失败"+payResult);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // Assumes the theme supplies a support action bar; with a no-action-bar theme
        // getSupportActionBar returns null and this line throws.
        getSupportActionBar().hide();

        //选取支付方式
        relative_pay = findViewById(R.id.relative_pay);

        yuepay_btn = findViewById(R.id.yuepay_btn);

        btn_order = findViewById(R.id.btn_order);
        btn_order.setOnClickListener(this);


        yuerService = ApiUtils.getYuerService();
        purchaseService = ApiUtils.getPurchaseService();
        alipayService = ApiUtils.getAlipayService();
        zhifubaoService = ApiUtils.getZhifubaoService();

        cardview1 = (CardView) findViewById(R.id.pay_card_ali);
        cardview2 = (CardView) findViewById(R.id.pay_card_yue);
        cardview1.setOnClickListener(this);
        cardview2.setOnClickListener(this);


        //调用自定义键盘界面
        dialogPasswordView = DialogManager.getInstance().initView(DingDanActivity.this, R.layout.pay_key,Gravity.BOTTOM);
        dialogPasswordView.setCanceledOnTouchOutside(false);

        pay_key_tv_1 = dialogPasswordView.findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = dialogPasswordView.findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = dialogPasswordView.findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = dialogPasswordView.findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = dialogPasswordView.findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = dialogPasswordView.findViewById(R.id.pay_key_tv_6);
        btn_key_1 = dialogPasswordView.findViewById(R.id.pay_key_1);
        btn_key_2 = dialogPasswordView.findViewById(R.id.pay_key_2);
        btn_key_3 = dialogPasswordView.findViewById(R.id.pay_key_3);
        btn_key_4 = dialogPasswordView.findViewById(R.id.pay_key_4);
        btn_key_5 = dialogPasswordView.findViewById(R.id.pay_key_5);
        btn_key_6 = dialogPasswordView.findViewById(R.id.pay_key_6);
        btn_key_7 = dialogPasswordView.findViewById(R.id.pay_key_7);
        btn_key_8 = dialogPasswordView.findViewById(R.id.pay_key_8);
        btn_key_9 = dialogPasswordView.findViewById(R.id.pay_key_9);
        btn_key_0 = dialogPasswordView.findViewById(R.id.pay_key_0);
        btn_key_delete = dialogPasswordView.findViewById(R.id.pay_key_delete);
        btn_key_queren = dialogPasswordView.findViewById(R.id.pay_key_queren);
        btn_key_dian = dialogPasswordView.findViewById(R.id.pay_key_dian);

        //自定义1
        btn_key_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("1");
                }
                seeingPw();
            }
        });
        //自定义2
        btn_key_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("2");
                }
                seeingPw();
            }
        });
        //自定义3
        btn_key_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("3");
                }
                seeingPw();
            }
        });
        //自定义4
        btn_key_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("4");
                }
                seeingPw();
            }
        });
        //自定义5
        btn_key_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("5");
                }
                seeingPw();
            }
        });
        //自定义6
        btn_key_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("6");
                }
                seeingPw();
            }
        });
        //自定义7
        btn_key_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("7");
                }
                seeingPw();
            }
        });
        //自定义8
        btn_key_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("8");
                }
                seeingPw();
            }
        });
        //自定义9
        btn_key_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("9");
                }
                seeingPw();
            }
        });
        //自定义0
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()<6){
                    pwlist.add("0");
                }
                seeingPw();
            }
        });

        //自定义删除数组
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pwlist.size()>0 && pwlist.size() <= 6){
                    int size = pwlist.size();
                    pwlist.remove(size-1);
                    seeingPw();
                }
            }
        });

        //确认
        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is ignored until exactly six digits are present; digits typed as
                // 1,2,3,4,5,6 are joined into "123456" before hashing.
                if(pwlist.size() == 6){
                    String inputpw ="";
                    String password ="";
                    for(int j=0; j<pwlist.size(); j++){
                        inputpw += pwlist.get(j);
                    }
                    getOrderNo();

                    try{
                        // MD5 of the digit string is read as a positive BigInteger and printed in
                        // hex; toString(16) drops leading zeros, so a digest whose first byte is
                        // 0x0a gives a string starting with "a" and fewer than 32 characters, and
                        // the server has to compare hashes in that same form.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(inputpw.getBytes());
                        BigInteger md5 = new BigInteger(1, md.digest());
                        password = md5.toString(16);
                    }catch (NoSuchAlgorithmException e){
                        e.printStackTrace();
                    }

                    // Sends the logged-in user's name and the hashed digits for verification; only
                    // a 200 code hides the keypad and pays, another code does nothing, and a
                    // network failure shows the wrong-password toast.
                    yuerService.yanYEPW(ActivityCollector.getInstance().getUser_2().getUsername(),password)
                            .enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if(response.isSuccessful() && response.body().getCode()== 200){
                                        DialogManager.getInstance().hide(dialogPasswordView);
                                        // pwlist is not touched between the first hash and this
                                        // callback, so this hash matches the password value sent
                                        // for verification.
                                        String yuerpw ="";
                                        String yuerpassword ="";
                                        for(int j=0; j<pwlist.size(); j++){
                                            yuerpw += pwlist.get(j);
                                        }

                                        try{
                                            MessageDigest md = MessageDigest.getInstance("MD5");
                                            md.update(yuerpw.getBytes());
                                            BigInteger md5 = new BigInteger(1, md.digest());
                                            yuerpassword = md5.toString(16);
                                        }catch (NoSuchAlgorithmException e){
                                            e.printStackTrace();
                                        }
                                        // Passes the username and price from the extras, and the
                                        // hashed password, into the balance charge.
                                        yuePay(username, price, yuerpassword);
                                    }

                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                    Toast.makeText(DingDanActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });

        //退出
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().hide(dialogPasswordView);
            }
        });

        order_tv = findViewById(R.id.order_tv);
        btn_alipay = findViewById(R.id.btn_alipay);

        //获取传过来的值
        Bundle bundle = getIntent().getExtras();
        price = bundle.get("price").toString();
        username = bundle.get("username").toString();
        kjname = bundle.get("kjname").toString();
        fmpath = bundle.get("fmpath").toString();
        kid = bundle.get("courid").toString();

        //设置订单价格
        order_tv.setText(price);
        //设置主题
        subject = getSubject(kjname);
        //获取订单号
        tradeNo = getOrderNo().trim();
    }

    //余额(异步)
    public void yuePay(String username,String price, String pwstr){

        System.out.println("++++++++++yuePay");
        // Charges the balance with the logged-in user's name, course id, hashed password, price,
        // tradeNo and the extras username; body code 200 completes the purchase, 400 shows
        // "支付失败1", other codes do nothing, and a network failure shows "支付失败2".
        yuerService.changeYuerAll(
                ActivityCollector.getInstance().getUser_2().getUsername(),
                kid,
                pwstr,
                price,
                tradeNo,
                username
        ).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // With an unsuccessful HTTP status the body is never read and no message appears.
                if(response.isSuccessful()){

                    int state=response.body().getCode();

                    if(state == 200){
                        //禁止再次点击购买按钮
                        btn_order.setClickable(false);

                        //下载具体的课件
                        Intent intent = new Intent(DingDanActivity.this, DownloadFileService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("filepath",kjname);
                        bundle.putString("fmpath",fmpath);
                        intent.putExtras(bundle);
                        startService(intent);

                        // Digits are cleared only on success, so after a failed charge the keypad
                        // still holds the previous six digits.
                        pwlist.clear();
                        DialogManager.getInstance().hide(dialogPasswordView);
                        Toast.makeText(DingDanActivity.this, "支付成功", Toast.LENGTH_SHORT).show();

                        //定时关闭支付界面
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1500);

                    }else if(state == 400){
                        Toast.makeText(DingDanActivity.this, "支付失败1", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(DingDanActivity.this, "支付失败2", Toast.LENGTH_SHORT).show();
            }
        });
    }



    //支付宝(异步)
    public void getAlipayData() {
        // enqueue already runs the request off the main thread; the new thread only issues the
        // call, and the callback forwards the server's data string to AlipayHandler as message 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                alipayService.alipay(
                        subject, //主题
                        tradeNo, //订单号
                        price  //支付金额

                ).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // The data field of the body is cast to String, so the server has to
                        // return the order string as text for the cast to succeed.
                        if(response.isSuccessful() && response.body().getCode() == 200){
                            String data=(String)response.body().getData();

                            // what = 1 routes the order string to the branch of AlipayHandler that
                            // calls AliPay.
                            Message message = new Message();
                            message.what = 1;
                            message.obj = data;
                            AlipayHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * payV2 blocks until the Alipay flow finishes, so it runs on its own thread with the true
     * argument asking the SDK to show its loading UI, and the returned result map is posted to
     * AlipayHandler as message 2 for the status check.
     */
    public void AliPay(final String data){
        //支付宝支付
        Runnable aliPayRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(DingDanActivity.this);
                Map<String, String> result = alipay.payV2(data, true);
                Message message = new Message();
                message.what = 2;
                message.obj = result;
                AlipayHandler.sendMessage(message);
            }
        };
        //启动新线程调用支付宝
        Thread AlipayThread =new Thread(aliPayRunnable);
        AlipayThread.start();
    }


    //从课件文件名中截取主题
    public String getSubject(String kjpath){
        // Takes the text between the last "_" and the last "."; for "x_Algebra.pdf" the "_" is at
        // 1 and the "." at 9, giving substring(2, 9) = "Algebra". With no "_" the start is 0, and
        // with no "." or a "_" after the last "." substring throws.
        return kjpath.substring(kjpath.lastIndexOf("_")+1,kjpath.lastIndexOf("."));
    }
    //系统生成订单号,获取时间、用户名、和随机生成6位数
    public String getOrderNo(){
        Date date = new Date();
        // The pattern has no separator between date and hour, so after removing "-" and ":" the
        // time becomes 14 digits in yyyyMMddHHmmss order.
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        String time = sp.format(date);

        String ordertime = time.replace("-", "").replace(":", "").trim();

        int ordernum;

        //截取用户名从第8位开始的部分
        String orderphone = username.substring(7);
        //随机生成6位数
        int random=(int)(Math.random()*1E06);
        if(random<100000){
            random = random+100000;

        }
        ordernum = random;

        // The result is 14 time digits, then the username from its eighth character on, then the
        // six-digit number, with no separators.
        return ordertime + orderphone + ordernum;
    }

    //创建订单
    public void setOrder(){
        // Turns the current time into a java.sql.Date for insPurchase, which receives the course
        // id, username, tradeNo and that date; the response code is read but changes nothing.
        java.util.Date timenow = new Date();
        java.sql.Date date =new java.sql.Date(timenow.getTime());

        purchaseService.insPurchase(kid,username,tradeNo,date).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    response.body().getCode();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.pay_card_ali:     //支付宝
                // Selecting a card only sets flag and swaps the two icons; nothing is charged
                // until the buy button is tapped.
                flag =true;
                btn_alipay.setImageResource(R.drawable.alipay2);
                yuepay_btn.setImageResource(R.drawable.yuepay1);
                break;
            case R.id.pay_card_yue:         //余额
                flag =false;
                btn_alipay.setImageResource(R.drawable.aliapy1);
                yuepay_btn.setImageResource(R.drawable.yuepay2);
                break;

            case R.id.btn_order:            //购买
                // flag starts false, so tapping buy before choosing a card takes the balance
                // route.
                if(flag == true){
                    getAlipayData();
                }else if(flag == false){
                    //获取个人余额
                    yuerService.selYuer(ActivityCollector.getInstance().getUser_2().getUsername())
                            .enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    // Code 200 means the data field holds the balance as a string;
                                    // it is parsed and compared to price as doubles, so a balance
                                    // of "30.00" against a price of "49.9" shows the
                                    // insufficient-balance toast.
                                    if(response.body().getCode() == 200){
                                        //余额不足
                                        if(Double.parseDouble((String) response.body().getData()) < Double.parseDouble(price)){
                                            Toast.makeText(DingDanActivity.this, "余额不足", Toast.LENGTH_SHORT).show();
                                        }else{
                                            //是否设置支付密码
                                            yuerService.selYEPW(ActivityCollector.getInstance().getUser_2().getUsername())
                                                    .enqueue(new Callback<Result>() {
                                                        @Override
                                                        public void onResponse(Call<Result> call, Response<Result> response) {
                                                            if(response.isSuccessful()){
                                                                if(response.body().getCode() == 200){
                                                                    DialogManager.getInstance().show(dialogPasswordView);
                                                                }else{
                                                                    new AlertDialog.Builder(DingDanActivity.this)
                                                                            .setMessage("请前往设置支付密码")
                                                                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {

                                                                                    Intent intent = new Intent(DingDanActivity.this,SetPaypwActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            }).show();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Result> call, Throwable t) {
                                                            Toast.makeText(DingDanActivity.this, "失败请重试", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                        }
                                    }else if(response.body().getCode() !=200){
                                            Intent intent = new Intent(DingDanActivity.this,SetPaypwActivity.class);
                                            startActivity(intent);
                                                new AlertDialog.Builder(DingDanActivity.this)
                                                    .setMessage("请前往设置支付密码")
                                                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            Intent intent = new Intent(DingDanActivity.this,SetPaypwActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                    }
                                }

                                // A network failure while reading the balance leaves the screen
                                // unchanged with no message.
                                @Override
                                    public void onFailure(Call<Result> call, Throwable t) {

                                }
                            });
                }


                break;
        }

    }


    //自定义密码键盘
    public void seeingPw(){
        // Draws one "*" per stored digit and blanks the remaining slots; it has to run after every
        // change to pwlist, and because the keys cap pwlist at six, sizes 0 to 6 cover every case.
        switch(pwlist.size()){
            case 0:
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 1:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 2:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 3:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 4:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 5:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("  ");
                break;
            case 6:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("*");
                break;
        }
    }
}
