/*
 * Lets the user change their profile name and avatar and send both to a server. A new photo comes
 * from the camera or the gallery once the matching runtime permission is granted. It is written to
 * a temporary file in the app's pictures folder and handed to the system crop action for a square
 * 500 by 500 image, which becomes imageFile and is previewed in the avatar view. imageFile and
 * imageFileUri carry the photo across the separate activity callbacks, and a null imageFile means
 * the avatar is not being changed. Pressing send runs UploadPhotoAsync, which posts the
 * credentials, name and photo as multipart form data, stores the returned name and avatar in the
 * application object on success, then deletes the local photo and closes the screen.
 */
package com.fenroLix.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Log;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.items.Cliente;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Preferences extends Activity{

    //--- MEMBERS ---------------------------------------------------
    Bundle mContext;
    /**
     * Blocking spinner shown from the send click until the screen closes; it is not cancelable, so
     * the user cannot act while the upload runs.
     */
    ProgressDialog progress;

    Toolbar tbPreferences;
    RoundedImageView prefAvatar;
    TextView prefEtName, prefPhotoCamera, prefPhotoGallery, prefPhotoFB;
    ImageButton prefIbSend;
    RoundedImageView btnLogIn;

    /**
     * imageFile is the photo that Send will upload, and null means no avatar change, which both
     * valuesChanged and doInBackground rely on. It holds the camera file or the gallery copy
     * first, then the crop output once cropping returns.
     */
    File imageFile, cropImageFile;
    /**
     * imageFileUri is the address handed to the crop action: a file address for a camera shot, or
     * the gallery's own content address for a picked image.
     */
    Uri imageFileUri, cropImageUri;

    /**
     * Overwritten from each returned address in onActivityResult before imageFile is rebuilt from
     * it.
     */
    String mCurrentPhotoPath;

    /**
     * Written by doInBackground; only an HTTP status of 200 sets it to true.
     */
    boolean uploadPhotoResult;

    int readExternalStoragePermissionCheck ;
    int cameraPermissionCheck ;

    /**
     * All three activity codes arrive in onActivityResult and must stay distinct: 1 is camera, 2
     * gallery, 3 crop. The permission codes come back through onRequestPermissionsResult, a
     * separate callback, so sharing the values 1 and 2 with the activity codes causes no mix-up.
     */
    static final int REQUEST_CROP_IMAGE = 3;
    static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 2;
    static final int REQUEST_PICK_GALLERY_IMAGE = 2;
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Built once in onCreate so each can be shown later, including from the upload task.
     */
    Toast toastDataUpdated, toastDataError,toastCameraPermissionError,toastReadExternalStoragePermissionError;

    // User data
    String tel,pin,name;


    //--- ON CREATE ---------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        name = "";

        // TEMPORARY IMAGE FILE
        imageFile = null;
        imageFileUri = null;
        cropImageUri=null;
        // A camera photo may come back to a rebuilt screen: the address it was asked to fill is kept
        if (savedInstanceState != null) {
            imageFileUri = savedInstanceState.getParcelable("imageFileUri");
        }

        // START UI COMPONENTS
        toastDataUpdated = Toast.makeText(this,getString(R.string.data_updated_successfully),Toast.LENGTH_SHORT);
        toastDataError = Toast.makeText(this,getString(R.string.error_updating_data),Toast.LENGTH_LONG);
        toastCameraPermissionError = Toast.makeText(this,"No se puede acceder a la cámara",Toast.LENGTH_LONG);
        toastReadExternalStoragePermissionError = Toast.makeText(this,"No se puede acceder a la galería",Toast.LENGTH_LONG);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.checking_login));
        progress.setCancelable(false);
        progress.setIndeterminate(true);

        prefAvatar = (RoundedImageView)findViewById(R.id.prefAvatar);
        prefEtName = (EditText) findViewById(R.id.prefEtName);
        prefPhotoCamera = (TextView)findViewById(R.id.prefPhotoCamera);
        prefPhotoGallery = (TextView)findViewById(R.id.prefPhotoGallery);
        prefPhotoFB = (TextView)findViewById(R.id.prefPhotoFB);
        prefIbSend = (ImageButton) findViewById(R.id.prefIbSend);

        btnLogIn = (RoundedImageView)findViewById(R.id.btnLogIn);

        //Camera
        prefPhotoCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCameraPermission();
            }
        });

        //Gallery
        prefPhotoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                requestReadExternalStoragePermission();
            }
        });

        //Facebook photo (no action)
        prefPhotoFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Send
        prefIbSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is read when Send is pressed, so the upload uses the text as it stands
                // at this click; a null imageFile means no photo part is sent.
                name = prefEtName.getText().toString();
                progress.show();
                // Each click starts a fresh task instance, since an AsyncTask instance can be
                // executed only once.
                new UploadPhotoAsync().execute(imageFile);

            }
        });

        // TOOLBAR
        tbPreferences = (Toolbar)findViewById(R.id.tbPreferences);
        tbPreferences.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // Phone and pin are sent with every update as the credentials; the stored name fills the
        // text box so valuesChanged can compare against it.
        tel= ((MyApp)getApplication()).getTel();
        pin= ((MyApp)getApplication()).getPin();
        name= ((MyApp)getApplication()).getNombre();

        prefEtName.setText(name);

        // Shows the stored avatar; a newly chosen photo later replaces it through previewAvatar.
        showAvatar();

    }

    //Method to Request Camera Persmission
    private void requestCameraPermission(){

        // When already granted, the camera opens at once; otherwise the system dialog is shown and
        // onRequestPermissionsResult resumes the flow under the same code.
        cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if(cameraPermissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA_PERMISSION);
        }else{
            getImageFromCamera();
        }

    }

    //Method to Request Gallery Persmission
    private void requestReadExternalStoragePermission(){

        // Same pattern as the camera: open the gallery if allowed, otherwise ask and let
        // onRequestPermissionsResult continue.
        readExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if(readExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
        }else{
            getImageFromGallery();
        }

    }

    //Method when a permission Result is Request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request asks for a single permission, so only index 0 of grantResults is checked.
        switch (requestCode) {

            case  REQUEST_CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromCamera();
                } else {
                    toastCameraPermissionError.show();
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromGallery();
                } else {
                    toastReadExternalStoragePermissionError.show();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is saved, not imageFile, so after a rebuild the camera result is
        // located through this URI alone.
        outState.putParcelable("imageFileUri", imageFileUri);
    }

    // CALLED WHEN THE ACTIVITY IS DESTROYED
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still attached when the activity goes away would leak its window, so it is
        // dismissed here.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the toolbar arrow.
        goBack();
    }


    private void getImageFromCamera(){

        // resolveActivity returns null when no app can take the picture; then nothing happens and
        // no file is made.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            imageFile = null;

            try {
                // On IOException imageFile stays null, so the camera is not started.
                createImageFile();
            } catch (IOException ex) {

            }
            // Continue only if the File was successfully created
            if (imageFile != null) {
                // The camera writes into the file at this address, passed as EXTRA_OUTPUT, so
                // onActivityResult reads the path back from imageFileUri instead of from the
                // result intent.
                imageFileUri = Uri.fromFile(imageFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageFileUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

    }


    private void getImageFromGallery(){

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Any image type is accepted; the chosen item returns as a content address in the result
        // data.
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_PICK_GALLERY_IMAGE);

    }


    // CREATES A NEW TEMPORARY IMAGE FILE
    private void createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The yyyyMMdd_HHmmss stamp only prefixes the name; createTempFile adds its own unique
        // characters before .jpg, so two calls in the same second still give different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external storage, which the system deletes when the app is uninstalled.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = File.createTempFile(
                imageFileName,   // prefix
                ".jpg",          // suffix
                storageDir       // directory
        );

        // Save the file path
        mCurrentPhotoPath = imageFile.getAbsolutePath();
    }


    // CREATES A NEW TEMPORARY CROP IMAGE FILE
    private void createCropImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Same naming as createImageFile with a CROP_ prefix; the file goes to cropImageFile, not
        // imageFile, so the source photo stays in place while the crop runs.
        String imageFileName = "CROP_JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        cropImageFile = File.createTempFile(
                imageFileName,   // prefix
                ".jpg",          // suffix
                storageDir       // directory
        );

    }


    // REMOVES THE TEMPORARY IMAGE FILE IF IT HAS BEEN CREATED
    protected void removeImage() {
        try {
            if(imageFile != null) {
                // Deletes only the file imageFile currently points to; the field itself is not
                // cleared, so callers that need that set it to null.
                imageFile.delete();
            }
        } catch(Exception e) {
            Log.e("Could not delete temporal image file");
            e.printStackTrace();
        }
    }


    // SETS THE AVATAR IN THE CORRESPONDING IMAGEVIEW
    private void showAvatar() {
        String avatar_url = ((MyApp)getApplication()).getAvatar();
        // A null or empty address leaves the layout's default image; Picasso shows cab_trans while
        // loading and on failure.
        if(avatar_url != null && avatar_url.length() > 0) {

            Picasso.with(this).load(avatar_url).placeholder(R.drawable.cab_trans).error(R.drawable.cab_trans).into(prefAvatar);

        }
    }

    //PREVIEW THE CURRENT TEMPORARY IMAGE SELECTED
    private void previewAvatar(){
        if(imageFile != null) {

            // Loads the local file so the new avatar appears before it is sent.
            Picasso.with(this).load(imageFile).placeholder(R.drawable.cab_trans).error(R.drawable.cab_trans).into(prefAvatar);

        }
    }


    // RETURNS TRUE IF THE USER HAS CHANGED ANY VALUE
    private boolean valuesChanged() {
        // For example, with stored name X, the text box reading X and no photo gives false, and
        // goBack finishes without asking. Changing the box to Y, or picking any photo, gives true.
        return !(prefEtName.getText().toString().equals(((MyApp)getApplication()).getNombre())) ||
                imageFile != null;
    }


    // GO BACK TO THE PREVIOUS ACTIVITY
    private void goBack() {
        if(valuesChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.changes_not_saved);
            builder.setMessage(R.string.confirm_go_back);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes discards the edits: the activity ends without uploading.
                    finish();
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                }
            });

            // Create the AlertDialog object and show it
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            finish();
        }
    }


    //On Activity Result


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_TAKE_PHOTO:
                if(resultCode == RESULT_OK) {
                    // imageFileUri was built from the temp file in getImageFromCamera, or restored
                    // after a rebuild, so its path is the file the camera wrote.
                    mCurrentPhotoPath = imageFileUri.getPath();
                    // The path of the file may not be ready yet
                    if(mCurrentPhotoPath != null && !mCurrentPhotoPath.equals("")) {
                        // The path of the file is ready --> we can use the file
                        imageFile = new File(mCurrentPhotoPath);
                        // The crop result arrives later under REQUEST_CROP_IMAGE; if cropping
                        // cannot start, imageFile still holds the full photo and Send would upload
                        // that.
                        performCropImage();
                    }
                } else {
                    // No photo was taken: the empty file made for it is no change
                    removeImage();
                    imageFile = null;
                }
                break;

            case REQUEST_PICK_GALLERY_IMAGE:
                // For a gallery pick, the result intent's data carries the chosen image's address,
                // which replaces imageFileUri.
                if(resultCode == RESULT_OK) {
                    // Get URI from the selected photo
                    imageFileUri = data.getData();
                    // Get the path from URI
                    mCurrentPhotoPath = imageFileUri.getPath();
                    // The path of the file may not be ready yet
                    if(mCurrentPhotoPath != null && !mCurrentPhotoPath.equals("")) {
                        // A gallery hands a content address, not a file: the photo is copied to a file of ours
                        try {
                            // createImageFile points imageFile at a fresh empty file, which the
                            // loop below fills.
                            createImageFile();
                            InputStream in = getContentResolver().openInputStream(imageFileUri);
                            OutputStream out = new FileOutputStream(imageFile);
                            byte[] buffer = new byte[4096];
                            // read returns -1 at the end of the stream, ending the loop; each pass
                            // writes exactly the n bytes just read into the 4096-byte buffer.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                            in.close();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // With imageFile null, performCropImage returns false and no photo is
                            // kept.
                            imageFile = null;
                        }
                        // The crop is given imageFileUri, the gallery's own address, rather than
                        // the copied file.
                        performCropImage();
                    }
                }
                break;

            case REQUEST_CROP_IMAGE:
                // The crop result is used only when it carries an address; otherwise imageFile
                // keeps the uncropped photo.
                if (data != null) {
                    cropImageUri = data.getData();
                    if(cropImageUri != null){
                        // Get the path from URI
                        mCurrentPhotoPath = cropImageUri.getPath();
                        // The path of the file may not be ready yet
                        if(mCurrentPhotoPath != null && !mCurrentPhotoPath.equals("")) {
                            // The path of the file is ready --> we can use the file
                            imageFile = new File(mCurrentPhotoPath);
                            // imageFile now points at the crop output, so the preview, the upload
                            // and the deletion in onPostExecute all use the cropped image.
                            previewAvatar();
                        }

                    }
                }
                break;
        }
    }


    //Private method to perform a photo crop when a camera or gallery photo is selected.

    private boolean performCropImage(){


        try {
            // A null imageFile means the camera file or the gallery copy failed, so there is
            // nothing to crop.
            if(imageFile != null){
                //call the standard crop action intent (the user device may not support it)
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                //indicate image type and Uri
                cropIntent.setDataAndType(imageFileUri, "image/*");
                //set crop properties
                cropIntent.putExtra("crop", "true");
                //indicate aspect of desired crop
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);

                // aspectX and aspectY of 1 ask for a square selection, and outputX and outputY of
                // 500 ask for a 500 by 500 pixel result.
                cropIntent.putExtra("scale", true);
                //indicate output X and Y
                cropIntent.putExtra("outputX", 500);
                cropIntent.putExtra("outputY", 500);
                //retrieve data on return
                cropIntent.putExtra("scaleUpIfNeeded", true);
                cropIntent.putExtra("return-data", true);
                //start the activity - we handle returning in onActivityResult
                try{
                    // If this throws, cropImageFile keeps the value it held before the call.
                    createCropImageFile();
                } catch(IOException ex){
                    ex.printStackTrace();
                }

                if(cropImageFile != null){
                    Uri photoUri = Uri.fromFile(cropImageFile);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The crop writes into this file; true is returned only when the crop screen
                    // was actually started.
                    startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
                    return  true;
                }else{
                    return  false;
                }

            } else{
                return  false;
            }
        }
        catch(ActivityNotFoundException anfe){

            // startActivityForResult throws ActivityNotFoundException when no app handles the crop
            // action; the user is told, and the uncropped photo stays in imageFile.
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();

            return false;
        }


    }

    //Private Class to Update User Profile

    class UploadPhotoAsync extends AsyncTask<File, Integer, String> {

        /**
         * Each task builds its own client, context and POST request for the update_profile path on
         * the server address that Tags.server returns.
         */
        String mUrl = Tags.server("https://api.example") + "/clientes/update_profile" ;
        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httppost = new HttpPost(mUrl);


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("PreExceute", "On pre Exceute......");

        }

        @Override
        protected String doInBackground(File... imageFiles) {

            Log.d("DoINBackGround", "On doInBackground...");

            if(imageFiles == null) {
                uploadPhotoResult = false;
            }

            // SETS UP THE PARAMETER TO BUILD THE REQUEST
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // SETS UP THE CONTENT AND THE FILE TO BE SENT IN THE REQUEST
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode writes the part headers the way a web form does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            StringBody tel = null, pin = null, nombre = null;
            Charset chars = Charset.forName("UTF-8");
            try {
                // Preferences.this is needed because the local StringBody variables named tel and
                // pin hide the activity's fields.
                tel = new StringBody(Preferences.this.tel, chars);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                pin = new StringBody(Preferences.this.pin, chars);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                nombre = new StringBody(name, chars);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // telefono and contrasena go in every request; record[nombre] is added only for a
            // non-empty name and record[avatar] only when a file was passed. A send with an empty
            // name and no photo therefore carries just the two credentials.
            builder.addPart("telefono", tel);
            builder.addPart("contrasena", pin);

            if(!Preferences.this.name.equals("")) {
                builder.addPart("record[nombre]",nombre);
            }
            if(imageFiles[0] != null) {
                FileBody fb = new FileBody(imageFiles[0]);
                builder.addPart("record[avatar]",fb);
            }

            httppost.setEntity(builder.build());

            // MAKE THE CALL TO THE REFFERED URL TO UPLOAD THE PHOTO AND SAVE THE RESPONSE
            HttpResponse responseService = null;
            try {
                responseService = httpclient.execute(httppost,localContext);

                // Only 200 counts as success; 401 and every other status end as false, the same as
                // an exception.
                if (responseService.getStatusLine().getStatusCode() == 200) {

                    uploadPhotoResult = true;

                } else if (responseService.getStatusLine().getStatusCode() == 401) {

                    uploadPhotoResult = false;

                } else {

                    uploadPhotoResult = false;

                }
            } catch (Exception e) {
                e.printStackTrace();
                uploadPhotoResult = false;
            }


            // On success the body is read as XML and parsed into a Cliente by parsealogin.
            if ((uploadPhotoResult) && (responseService != null)) {

                XMLParser _xmlp = new XMLParser();
                Cliente cl = null;

                String xmlResponse = "";
                try {
                    // If reading fails, xmlResponse stays empty, parsing is skipped and the error
                    // toast follows.
                    xmlResponse = EntityUtils.toString(responseService.getEntity());
                } catch (IOException e1) {
                }

                if (!xmlResponse.equals("")) {
                    cl = _xmlp.parsealogin(xmlResponse);
                }

                // The update counts only when the returned codigo equals Tags.SOLICITUD_ADMITIDA;
                // the returned name and avatar then replace the stored ones, so later screens show
                // them.
                if((cl != null) && (cl.codigo.equals(Tags.SOLICITUD_ADMITIDA))) {

                    // SAVE THE NEW VALUES IN THE APPLICATION
                    ((MyApp)getApplication()).setNombre(cl.nombre);
                    ((MyApp)getApplication()).setAvatar(cl.avatar);

                    toastDataUpdated.show();

                } else {
                    toastDataError.show();
                }

            } else {

                // SHOW THAT THERE WAS AN ERROR
                toastDataError.show();

            }

            // The returned text is only logged in onPostExecute.
            return "You are at PostExecute";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs after every outcome, success or not: the local photo file is deleted and the
            // screen closes.
            removeImage();
            Log.d(result);
            finish();
        }
    }

}
