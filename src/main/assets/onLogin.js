JeeneeAndroid.hideLoadingView();
